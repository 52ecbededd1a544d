/*
 * Lists the device's contacts by display name and, when one is tapped, opens ContactView with that
 * contact's id and name packed into the intent data. If other contacts share the tapped name, it
 * shows a dialog asking for re-aggregation instead. On create it also shows a toast with the
 * length of a fixed string, followed by the pinyin4j romanisations of that string's first
 * character. The cursor field is filled in onCreate and read again by the click listener. Helper
 * methods in the listener create, count or delete Data rows of a custom profile mimetype.
 */
package com.alvevel.android.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.alvevel.android.main.R;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ContactSetting extends ListActivity {	
	/**
	 * Set in onCreate and repositioned by the click listener; startManagingCursor ties its
	 * lifecycle to the activity.
	 */
	private Cursor cur = null;
	
	/**
	 * Appends the readings of ch in six systems in a fixed order: Hanyu, Tongyong, Wade-Giles,
	 * MPS2, Yale, then Gwoyeu Romatzyh. A system with no reading adds nothing, so a character with
	 * no readings yields an empty string.
	 */
	private String TypesOfFormat(char ch) {
		String outputString = "";
		String[] pinyinStrArray = null;
		
		pinyinStrArray = PinyinHelper.toHanyuPinyinStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);
		pinyinStrArray = PinyinHelper.toTongyongPinyinStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);
		pinyinStrArray = PinyinHelper.toWadeGilesPinyinStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);
		pinyinStrArray = PinyinHelper.toMPS2PinyinStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);
		pinyinStrArray = PinyinHelper.toYalePinyinStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);
		pinyinStrArray = PinyinHelper.toGwoyeuRomatzyhStringArray(ch);
		outputString += concatPinyinStringArray(pinyinStrArray);	
		
		return outputString;
	}
	
	/**
	 * Each entry is followed by the platform line separator, so {"a1","b2"} gives "a1\nb2\n" on a
	 * system using "\n". A null or empty array gives "".
	 */
	private String concatPinyinStringArray(String[] pinyinArray) {
		StringBuffer pinyinStrBuf = new StringBuffer();
 
		if ((null != pinyinArray) && (pinyinArray.length > 0)) {
			for (int i = 0; i < pinyinArray.length; i++) {
				pinyinStrBuf.append(pinyinArray[i]);
                pinyinStrBuf.append(System.getProperty("line.separator"));
			}
		}
 
		return pinyinStrBuf.toString();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String s = "超们";
		char ch = s.charAt(0);
		
		// The length (2 here) is placed directly before the readings, with no separator between
		// them.
		Toast.makeText(this, String.valueOf(s.length())+TypesOfFormat(ch), Toast.LENGTH_LONG).show();
		
		ContentResolver cr = getContentResolver();
		// A null projection and selection return every column of every contact, including the _id
		// column that SimpleCursorAdapter requires.
		cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		startManagingCursor(cur);
		
		ListAdapter adapter = new SimpleCursorAdapter(	
				this, R.layout.contactrow, cur,
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, new int[] {R.id.contactname});
				
		ListView myListView = getListView();
		myListView.setAdapter(adapter);
		myListView.setTextFilterEnabled(true);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int myitemclicked,
									long mylongclicked) {
					// The list position equals the cursor row because the adapter is backed by
					// this same cursor.
					cur.moveToPosition(myitemclicked);
					
					String rowid = cur.getString(cur.getColumnIndexOrThrow("_id"));
					String dis_name = cur.getString(cur.getColumnIndexOrThrow("display_name"));
					
					// This looks for other contacts with exactly the same display name; a count
					// above one means the name is shared.
					Cursor m = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "display_name=?", new String[] {String.valueOf(dis_name)}, null);
					// When the name is shared, only the dialog is shown and no activity is
					// started.
					if (m.getCount() > 1) {
						Dialog dialog = new AlertDialog.Builder(ContactSetting.this)    
						.setTitle("Name Repetition").setMessage("Before the action, please executing a re-aggregation for the diaplay name!")   
						.setPositiveButton("OK", new DialogInterface.OnClickListener(){    
							public void onClick(DialogInterface dialog, int which) {    
							}    
						}).create();   
						dialog.show(); 
					}
					else {
						testcount();
				
						// The id and name are joined with "@@", so id 7 and name "Ann" give
						// "7@@Ann"; splitting on "@@" recovers both only if the name has no "@@".
						Uri myIntentURI = Uri.parse(rowid+"@@"+dis_name);
						Intent myReturnIntent =  new Intent(ContactSetting.this, ContactView.class);
						myReturnIntent.setData(myIntentURI);
						setResult(Activity.RESULT_OK, myReturnIntent);
						startActivity(myReturnIntent);
					}
					// This sits after the if/else so that the name-check cursor is closed on both
					// paths.
					m.close();
			}
			
			// Inserts an empty raw contact and logs its id next to the tapped contact's id. It
			// then queries the profile-mimetype Data rows of that raw contact and logs the first
			// row's contact id and DATA4.
			private void test(String rowid, String dis_name) {
				
				ContentValues values = new ContentValues();

				Uri rawContactUri = getContentResolver().insert(
						ContactsContract.RawContacts.CONTENT_URI, values);
				// parseId reads the trailing numeric path segment of the Uri returned by the
				// insert.
				long rawContactId = ContentUris.parseId(rawContactUri);

				Log.v("test", "id = " + rowid + "    rawId = " + rawContactId);
				
				Log.v("test", "name = " + dis_name);
				
				values.clear();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

				values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, dis_name);

				values.clear();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				values.put(ContactsContract.Data.MIMETYPE,
						"vnd.android.cursor.item/vnd.fm.last.android.profile");

				values.put(ContactsContract.Data.DATA1, "0");
				values.put(ContactsContract.Data.DATA2, "1");
				values.put(ContactsContract.Data.DATA3, "2010 Dec01 01:00");
				values.put(ContactsContract.Data.DATA4, "2010 Dec02 02:00");
				values.put(ContactsContract.Data.DATA5, "2010 Dec03 03:00");
				values.put(ContactsContract.Data.DATA6, "2010 Dec04 04:00");
				values.put(ContactsContract.Data.DATA7, "0");
				values.put(ContactsContract.Data.DATA8, "2011 01 18");
				
				Log.v("test", "step1");
				// rawContactId is a long, so splicing it into the selection adds only digits.
				Cursor manager = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id = "+rawContactId+" AND mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null, null);
				String newid = "";
				String name = "";
				Log.v("test", String.valueOf(manager.getCount()));
				// Only the first matching row is read; with no match, both logged strings stay
				// empty.
				if (manager.moveToNext()) {
					newid=manager.getString(manager.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					name=manager.getString(manager.getColumnIndex(ContactsContract.Data.DATA4));
				}
				Log.v("test2", newid+"   "+name);
			}
			
			// Logs how many Data rows, across all contacts, carry the custom profile mimetype.
			private void testcount() {
				Cursor manager = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null, null);
				Log.v("test", "number = " + manager.getCount());
				manager.close();
			}
			
			// Deletes every Data row of the profile mimetype for all contacts, then logs how many
			// remain.
			private void testdelete() {
				getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null);
				Cursor manager = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null, null);
				Log.v("test", "number = " + manager.getCount());
			}
		});
	}
}
