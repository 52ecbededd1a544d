package com.alvevel.android.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.main.R;
import com.alvevel.android.stubs.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ContactViewTest extends PhoneFixture {
	private ContactView activity;
	private final List<View> views = new ArrayList<View>();

	private void open(String contactId, String name) {
		Intent intent = new Intent(app, ContactView.class).setData(Uri.parse(contactId + "@@" + name));
		activity = Robolectric.buildActivity(ContactView.class, intent).setup().get();
		collect(activity.findViewById(R.id.main));
	}

	private void collect(View view) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private View shown(Class<?> kind, String text) {
		for (View view : views) {
			if (kind.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
				return view;
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " " + text);
	}

	private void listen(int label) {
		shown(CheckBox.class, app.getString(label)).performClick();
	}

	private void interval(String days) {
		Spinner spinner = (Spinner) shown(Spinner.class, null);
		int position = ((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(days);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	private String time() {
		idle();
		return ((TextView) activity.findViewById(R.id.time)).getText().toString();
	}

	@Test
	public void showsTheContactMakesItsProfileAndRewritesItsSettings() {
		long raw = Start.addContact("Ann", "13800138000", "ann@example.com");
		Start.addData(raw, Im.CONTENT_ITEM_TYPE, "ann.im", Im.TYPE_HOME);
		String ann = contactId(raw);
		open(ann, "Ann");
		for (String text : new String[] { "Ann", "13800138000", "ann@example.com", "ann.im" }) {
			shown(TextView.class, text);
		}
		assertEquals("0", field(ann, Data.DATA1));
		assertEquals("1", field(ann, Data.DATA2));
		assertAbout(0, time());

		listen(R.string.phone_listen);
		assertEquals("1", field(ann, Data.DATA1));
		assertAbout(1, field(ann, Data.DATA8));
		interval("7");
		assertEquals("7", field(ann, Data.DATA2));
		assertAbout(7, field(ann, Data.DATA8));
		assertAbout(7, time());

		((Button) shown(Button.class, app.getString(R.string.back))).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theNextDateNeverFallsBeforeNowOrTheStoredOneAndShiftsWithTheInterval() {
		long raw = Start.addContact("Ann", "13800138000", "ann@example.com");
		profile(raw, 0, 3, days(-10), days(-5));
		String ann = contactId(raw);
		open(ann, "Ann");
		listen(R.string.phone_listen);
		assertAbout(0, field(ann, Data.DATA8));
		interval("7");
		assertAbout(4, field(ann, Data.DATA8));
		listen(R.string.sms_listen);
		assertEquals("3", field(ann, Data.DATA1));
		assertAbout(4, field(ann, Data.DATA8));
		interval("2");
		assertAbout(-1, field(ann, Data.DATA8));

		ContentValues mailed = new ContentValues();
		mailed.put(Data.DATA5, days(1));
		resolver.update(Data.CONTENT_URI, mailed, "mimetype = ?", new String[] { PROFILE });
		listen(R.string.email_listen);
		assertEquals("7", field(ann, Data.DATA1));
		assertAbout(3, field(ann, Data.DATA8));

		listen(R.string.phone_listen);
		listen(R.string.sms_listen);
		listen(R.string.email_listen);
		assertEquals("0", field(ann, Data.DATA1));
		assertAbout(0, field(ann, Data.DATA8));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void theDatesStillReadAfterTheLanguageChanges() {
		long raw = Start.addContact("Ann", "13800138000");
		profile(raw, 0, 3, days(-10), days(-5));
		String ann = contactId(raw);
		open(ann, "Ann");
		listen(R.string.phone_listen);
		assertEquals("1", field(ann, Data.DATA1));
		interval("7");
		assertAbout(4, field(ann, Data.DATA8));
	}
}
