package com.alvevel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Data;

import com.alvevel.android.stubs.PhoneProvider;
import com.alvevel.android.stubs.Start;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's side of the tests: the stand-in providers, contacts and their profile rows. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneFixture {
	public static final String PROFILE = "vnd.android.cursor.item/vnd.fm.last.android.profile";
	/**
	 * Locale.US keeps month names English whatever the device locale, so stored strings like "2020
	 * Jan01 10:00" parse. Seconds are dropped.
	 */
	public static final SimpleDateFormat DATES = new SimpleDateFormat("yyyy MMMdd HH:mm", Locale.US);
	public static final long DAY = 24 * 3600 * 1000L;
	protected Application app;
	protected ContentResolver resolver;

	/** The stand-in, keeping each cursor that it hands out, so that a test sees which are left open. */
	public static class Tracked extends PhoneProvider {
		/**
		 * Synchronized because queries may come from threads other than the test's. The list is
		 * static, so it outlives each test.
		 */
		static final List<Cursor> CURSORS = Collections.synchronizedList(new ArrayList<Cursor>());

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			CURSORS.add(cursor);
			return cursor;
		}
	}

	@Before
	public void registerProviders() {
		// Cleared before each test, so openCursors counts only this test's cursors.
		Tracked.CURSORS.clear();
		Start.register(Tracked.class);
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	/**
	 * Expects at least one Data row for the raw contact. The id comes back as a string, ready for
	 * selection arguments.
	 */
	protected String contactId(long raw) {
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { "contact_id" }, "raw_contact_id = " + raw, null, null);
		c.moveToFirst();
		String id = c.getString(0);
		c.close();
		return id;
	}

	/** Gives a raw contact its profile row; every last-contact time is `last`. */
	protected void profile(long raw, int mask, int interval, String last, String next) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, PROFILE);
		// DATA1 holds the listen mask, DATA2 the interval in days and DATA8 the next date. DATA3
		// to DATA6 all start at last.
		values.put(Data.DATA1, mask);
		values.put(Data.DATA2, interval);
		for (String column : new String[] { Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6 }) {
			values.put(column, last);
		}
		values.put(Data.DATA7, 0);
		values.put(Data.DATA8, next);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** A column of the contact's profile row, or null where it has none. */
	protected String field(String contactId, String column) {
		Cursor c = resolver.query(Data.CONTENT_URI, null, "contact_id = ? AND mimetype = ?", new String[] { contactId, PROFILE }, null);
		// Only the first matching row is read, and null comes back when there is no profile row.
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return value;
	}

	/** Now moved by a number of days, as the app writes it, to the minute. */
	protected static String days(double days) {
		// Fractions work: 0.5 adds 43,200,000 ms. The format drops seconds, so the result can be
		// up to a minute before the exact instant.
		return DATES.format(new Date(System.currentTimeMillis() + (long) (days * DAY)));
	}

	/** Asserts that the stored date is now moved by a number of days, give or take two minutes. */
	protected static void assertAbout(double days, String date) {
		try {
			long off = DATES.parse(date).getTime() - System.currentTimeMillis() - (long) (days * DAY);
			// 120,000 ms is two minutes, which leaves room for that truncation and for the time
			// the test takes.
			assertTrue(date + " is not " + days + " days from now", Math.abs(off) < 120000);
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** How many of the cursors that the stand-in handed out are still open. */
	protected static int openCursors() {
		int open = 0;
		// Iterating a synchronized list needs its lock held by hand.
		synchronized (Tracked.CURSORS) {
			for (Cursor cursor : Tracked.CURSORS) {
				open += cursor.isClosed() ? 0 : 1;
			}
		}
		return open;
	}

	protected static void idle() {
		// Runs whatever is queued on the main looper, so broadcasts and posted work finish before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
