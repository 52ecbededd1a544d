/*
 * Stand-in for the phone's contacts and call-log providers (authorities com.android.contacts and
 * call_log), which Robolectric, this app's host here, does not have. It keeps contacts, raw
 * contacts, data rows and calls in an SQLite database and serves only the URIs that the app calls.
 */
package com.alvevel.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class PhoneProvider extends ContentProvider {
	private static final int CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, RAW_CONTACTS = 5, CALLS = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		final String dataColumns = data.toString();
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT" + dataColumns + ")");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, lookup FROM data"
						+ " JOIN raw_contacts ON raw_contacts._id = raw_contact_id JOIN contacts ON contacts._id = contact_id");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String and(String selection, String mimetype) {
		String typed = "mimetype = '" + mimetype + "'";
		return selection == null ? typed : "(" + selection + ") AND " + typed;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("view_data", projection, and(selection, Phone.CONTENT_ITEM_TYPE), selectionArgs, null, null, sortOrder);
		case EMAILS:
			return db.query("view_data", projection, and(selection, Email.CONTENT_ITEM_TYPE), selectionArgs, null, null, sortOrder);
		case CALLS:
			return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * A raw contact comes with a contact of its own; a name row gives that contact its display
	 * name, as the contacts app's aggregation does for a single raw contact.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			long contactId = db.insertOrThrow("contacts", "display_name", new ContentValues());
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", "lookup" + contactId);
			db.update("contacts", lookup, "_id = ?", new String[] { String.valueOf(contactId) });
			ContentValues raw = new ContentValues();
			raw.put("contact_id", contactId);
			return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, raw));
		}
		case DATA: {
			long id = db.insertOrThrow("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
						new Object[] { values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong("raw_contact_id") });
			}
			return ContentUris.withAppendedId(uri, id);
		}
		case CALLS:
			return ContentUris.withAppendedId(uri, db.insertOrThrow("calls", null, values));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** Changes the data rows that the selection picks, which may name the contact's columns. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String picked = "_id IN (SELECT _id FROM view_data" + (selection == null ? "" : " WHERE " + selection) + ")";
		return db.update("data", values, picked, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes nothing");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
