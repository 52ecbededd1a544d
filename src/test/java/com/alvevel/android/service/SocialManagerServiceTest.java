package com.alvevel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.stubs.Start;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class SocialManagerServiceTest extends PhoneFixture {
	private final ServiceController<SocialManagerService> controller = Robolectric.buildService(SocialManagerService.class);

	/** Runs the hourly check at once; its 10 s pause for each due contact is the code's own. */
	private void check() throws Exception {
		// check is private, so it is called through reflection rather than waiting for the
		// schedule.
		Method check = SocialManagerService.class.getDeclaredMethod("check");
		check.setAccessible(true);
		check.invoke(controller.create().get());
		idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void startGivesEveryContactWithoutOneAProfileRow() throws Exception {
		// A contact saved with only a number, which is its display name, has no name row: passed over.
		long number = Start.addContact("5550102");
		// Every row of that contact becomes a phone row, so none is a name row.
		ContentValues phone = new ContentValues();
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		resolver.update(Data.CONTENT_URI, phone, "raw_contact_id = " + number, null);
		String ann = contactId(Start.addContact("Ann", "5550100"));
		long raw = Start.addContact("Bob", "5550101");
		// Bob already has a profile row, and the start must keep his single row and his mask of 3.
		profile(raw, 3, 7, days(-1), days(1));
		controller.create().startCommand(0, 1);
		// The start works off the test thread, so poll up to 100 times at 100 ms, ten seconds in
		// all.
		for (int i = 0; i < 100 && field(ann, Data.DATA1) == null; i++) {
			Thread.sleep(100);
		}
		// A new row starts with mask 0, interval 1 and the next date at now.
		assertEquals("0", field(ann, Data.DATA1));
		assertEquals("1", field(ann, Data.DATA2));
		assertAbout(0, field(ann, Data.DATA8));
		assertEquals(1, resolver.query(Data.CONTENT_URI, null, "mimetype = ? AND contact_id = ?", new String[] { PROFILE, contactId(raw) }, null).getCount());
		assertEquals("3", field(contactId(raw), Data.DATA1));
		assertEquals(null, field(contactId(number), Data.DATA1));
	}

	@Test
	public void checkRemindsOfADueContactAndMovesItsDateOn() throws Exception {
		long raw = Start.addContact("Ann", "5550100");
		// Interval 1 day, next date half a day past: due, and moved on to -0.5 + 1, half a day
		// ahead.
		profile(raw, Listener.PHONE_LISTENED, 1, days(-2), days(-0.5));
		String ann = contactId(raw);
		check();
		assertEquals(1, notifications().size());
		Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(NotificationDisplay.class.getName(), opens.getComponent().getClassName());
		// Ends with the contact id, its lookup key, the name and the interval of 1.
		assertTrue(opens.getData().toString().endsWith("@@" + ann + "@@lookup" + ann + "@@Ann@@1"));
		assertEquals("Remember to contact Ann", ShadowToast.getTextOfLatestToast());
		assertAbout(0.5, field(ann, Data.DATA8));
		// Every cursor that check opened must be closed.
		assertEquals(0, openCursors());
	}

	@Test
	public void onlyAListenedDateStrictlyPastIsDueAndItStepsByWholeIntervals() throws Exception {
		long due = Start.addContact("Due", "5550100");
		// Next date 5 days past with interval 2 steps to -3, then -1, then +1, the first that is
		// not past. It does not become now plus 2.
		profile(due, Listener.SMS_LISTENED, 2, days(-9), days(-5));
		long ahead = Start.addContact("Ahead", "5550101");
		// 0.01 day is 864,000 ms, about 14 minutes ahead. Not past, so it is left alone.
		profile(ahead, Listener.SMS_LISTENED, 2, days(-9), days(0.01));
		long unlistened = Start.addContact("Unlistened", "5550102");
		// Past but unlistened, so never due and the date stays.
		profile(unlistened, 0, 2, days(-9), days(-5));
		check();
		assertEquals(1, notifications().size());
		assertAbout(1, field(contactId(due), Data.DATA8));
		assertAbout(0.01, field(contactId(ahead), Data.DATA8));
		assertAbout(-5, field(contactId(unlistened), Data.DATA8));
	}

	@Test
	public void stopReleasesTheWakeLock() {
		// create takes the wake lock and destroy lets it go.
		controller.create();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.destroy();
		assertFalse(lock.isHeld());
	}
}
