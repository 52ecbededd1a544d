package com.alvevel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.calendar.DateWidget;
import com.alvevel.android.service.SocialManagerService;
import com.alvevel.android.skeleton.ContactList;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends PhoneFixture {
	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private boolean stored() {
		// The flag the activity writes to mirror the service state.
		return app.getSharedPreferences("SMService", Context.MODE_PRIVATE).getBoolean("isChecked", false);
	}

	private void click(MainActivity activity, int position) {
		// idle lets posted work finish before the checks.
		activity.getListView().performItemClick(null, position, position);
		idle();
	}

	@Test
	public void opensWithFourEntriesAndTheServiceStateThatRuns() {
		// The flag is stored as on, but no service runs. The box follows the running service: it
		// opens unticked and writes the flag back to false.
		app.getSharedPreferences("SMService", Context.MODE_PRIVATE).edit().putBoolean("isChecked", true).commit();
		PreferenceScreen screen = open().getPreferenceScreen();
		assertEquals(4, screen.getPreferenceCount());
		String[] titles = { "Reminder service off", "Contacts", "Calendar", "About" };
		int[] summaries = { R.string.service_off_info, R.string.setting_summary, R.string.calendar_summary, R.string.about_summary };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], screen.getPreference(i).getTitle());
			assertEquals(app.getString(summaries[i]), screen.getPreference(i).getSummary());
		}
		assertFalse(((CheckBoxPreference) screen.getPreference(0)).isChecked());
		assertFalse(stored());

		// Now the activity manager reports the service as running, so a new screen opens ticked
		// and stores true.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SocialManagerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		CheckBoxPreference box = (CheckBoxPreference) open().findPreference("social_manager");
		assertTrue(box.isChecked());
		assertEquals(app.getString(R.string.service_on), box.getTitle());
		assertEquals(app.getString(R.string.service_on_info), box.getSummary());
		assertTrue(stored());
	}

	@Test
	public void tickingStartsTheServiceAndUntickingStopsIt() {
		MainActivity activity = open();
		Preference box = activity.findPreference("social_manager");
		// Entry 0 is the service box. Each click toggles it, starting and then stopping the
		// service.
		click(activity, 0);
		assertEquals(SocialManagerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.service_on), box.getTitle());
		assertTrue(stored());
		click(activity, 0);
		assertEquals(SocialManagerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.service_off_info), box.getSummary());
		assertFalse(stored());
	}

	@Test
	public void entriesOpenTheContactsTheCalendarAndTheAboutDialog() {
		MainActivity activity = open();
		click(activity, 1);
		assertEquals(ContactList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, 2);
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(DateWidget.class.getName(), calendar.getComponent().getClassName());
		// The calendar opens with a "type" extra of 0.
		assertEquals(0, calendar.getIntExtra("type", -1));
		click(activity, 3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.about_title), shadowOf(about).getTitle());
		assertEquals(app.getString(R.string.about_info), shadowOf(about).getMessage());
	}
}
