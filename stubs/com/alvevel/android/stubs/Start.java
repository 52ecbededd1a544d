/*
 * The start, playing the phone's part under Robolectric, this app's host here: it registers the
 * stand-in providers, adds the contacts of a text file (one a line: the name, then its phone
 * numbers and e-mail addresses, all separated by commas), starts MainActivity as the home screen
 * would and prints what the settings screen shows. Run it with: mvn test-compile exec:exec@start
 */
package com.alvevel.android.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.alvevel.android.main.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("contacts", args.length > 0 ? args[0] : "stubs/contacts.txt");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Puts the stand-in, or a subclass of it, under the contacts and call-log authorities. */
	public static void register(Class<? extends PhoneProvider> provider) {
		Robolectric.setupContentProvider(provider, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(provider, CallLog.AUTHORITY);
	}

	/**
	 * Adds a contact as a contacts app does: a raw contact, its name row, then a row for each phone
	 * number or, where it holds an @, e-mail address. Returns the raw contact's id.
	 */
	public static long addContact(String name, String... phonesAndEmails) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
		for (String item : phonesAndEmails) {
			if (item.contains("@")) {
				addData(raw, Email.CONTENT_ITEM_TYPE, item, Email.TYPE_HOME);
			} else {
				addData(raw, Phone.CONTENT_ITEM_TYPE, item, Phone.TYPE_MOBILE);
			}
		}
		return raw;
	}

	public static void addData(long raw, String mimetype, String data1, int type) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		values.put(ContactsContract.Data.DATA1, data1);
		values.put(ContactsContract.Data.DATA2, type);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Test
	public void start() throws Exception {
		register(PhoneProvider.class);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts")), StandardCharsets.UTF_8)) {
			String[] items = line.split(",");
			if (!items[0].trim().isEmpty()) {
				String[] rest = new String[items.length - 1];
				for (int i = 1; i < items.length; i++) {
					rest[i - 1] = items[i].trim();
				}
				addContact(items[0].trim(), rest);
			}
		}
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			System.out.println(preference.getTitle() + " - " + preference.getSummary()
					+ (preference instanceof CheckBoxPreference
							? (((CheckBoxPreference) preference).isChecked() ? " [x]" : " [ ]") : ""));
		}
	}
}
