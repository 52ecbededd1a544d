package com.alvevel.android.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.alvevel.android.calendar.DateWidget;
import com.alvevel.android.service.NotificationDisplay;
import com.alvevel.android.service.SocialManagerService;
import com.alvevel.android.skeleton.ContactList;

import java.util.List;

/**
 * Settings screen that mirrors whether SocialManagerService is running and records that state for
 * the boot receiver to read.
 */
public class MainActivity extends PreferenceActivity {

	private Intent iSMService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.reference);

		iSMService = new Intent(this, SocialManagerService.class);

		// init service preference
		CheckBoxPreference socialmanagerservice = (CheckBoxPreference) getPreferenceManager()
				.findPreference("social_manager");
		// Only the first 30 running services are returned, so a device with more may report the
		// service as off while it runs.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServiceList = manager.getRunningServices(30);

		// check service state
		String className = "com.alvevel.android.service.SocialManagerService";
		// The checkbox is driven by the live service list, not by the stored preference, and the
		// stored flag is then rewritten to match.
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName()) == true) {
				Toast.makeText(this, "service on", Toast.LENGTH_SHORT).show();
				socialmanagerservice.setChecked(true);
				socialmanagerservice.setTitle(getResources().getString(
						R.string.service_on));
				socialmanagerservice.setSummary(getResources().getString(
						R.string.service_on_info));
				// Keeps the "SMService" flag in step with the real state so a later boot restarts
				// the service only if it was running.
				setServiceStateToSharedPreference(true);
				return;
			}
		}
		Toast.makeText(this, "service off", Toast.LENGTH_SHORT).show();
		socialmanagerservice.setChecked(false);
		socialmanagerservice.setTitle(getResources().getString(
				R.string.service_off));
		socialmanagerservice.setSummary(getResources().getString(
				R.string.service_off_info));
		setServiceStateToSharedPreference(false);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// getKey() is null for a preference without a key, which would throw here.
		if (preference.getKey().equals("social_manager")) {
			// By the time this runs the checkbox has already toggled, so isChecked() is the new
			// state the user asked for.
			if (((CheckBoxPreference) preference).isChecked()) {
				preference.setTitle(getResources().getString(
						R.string.service_on));
				preference.setSummary(getResources().getString(
						R.string.service_on_info));
				startService(iSMService);
				setServiceStateToSharedPreference(true);
			} else {
				preference.setTitle(getResources().getString(
						R.string.service_off));
				preference.setSummary(getResources().getString(
						R.string.service_off_info));
				stopService(iSMService);
				setServiceStateToSharedPreference(false);
			}
		} else if (preference.getKey().equals("setting")) {
			startActivity(new Intent(this, ContactList.class));
		} else if (preference.getKey().equals("calendar")) {
			Intent i = new Intent(this, DateWidget.class);
			Bundle bundle = new Bundle();
			// type 0 is passed to DateWidget as the "type" extra.
			bundle.putInt("type", 0);
			i.putExtras(bundle);
			startActivity(i);
		} else if (preference.getKey().equals("about")) {
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.about_title))
					.setMessage(getResources().getString(R.string.about_info))
					.setPositiveButton("OK", null).create();
			dialog.show();

		}
		// Returning true marks every click as handled, including preferences with other keys.
		return true;
	}

	/**
	 * commit() writes synchronously; the boot receiver reads the same file and key.
	 */
	private void setServiceStateToSharedPreference(boolean isChecked) {
		SharedPreferences settings = getSharedPreferences("SMService",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isChecked", isChecked);
		editor.commit();
	}

	private static int notification_id = 1;

	public void notificationTest() {

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.signal, // signal
																		// icon
				"Alex Sample", // new message tip
				System.currentTimeMillis());

		notification.setLatestEventInfo(this, // app
				"Alex Sample", // title
				"Have not touched for 4 days!", // whole content
				makeNotificationIntent(notification_id));
		notification.defaults = Notification.DEFAULT_ALL;

		// Each call posts under a new id, so earlier notifications stay rather than being
		// replaced.
		nm.notify(notification_id++, notification);

	}

	private PendingIntent makeNotificationIntent(int notification_id) {
		// Request code 0 with FLAG_UPDATE_CURRENT lets PendingIntents share a slot, but the
		// differing data URI keeps each one distinct.
		return PendingIntent.getActivity(
				this,
				0,
				new Intent(this, NotificationDisplay.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(
								Uri.parse(notification_id + "@@" + 1 + "@@" + "Alex Sample")),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
