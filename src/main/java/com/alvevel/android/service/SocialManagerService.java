/*
 * Runs in the background to remind the user when a contact is due to be contacted again, keeping
 * its schedule in an extra row per contact in the contacts Data table. Each start runs initiation
 * on a new thread, which adds a default row for every contact that lacks one. A thread begun in
 * onCreate wakes hourly and calls check. check finds rows whose stored next-contact time has
 * passed, posts a notification that opens NotificationDisplay, shows a toast through the
 * main-thread handler, and moves the stored time forward. A partial wake lock is held from
 * onCreate until onDestroy.
 */
package com.alvevel.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.alvevel.android.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SocialManagerService extends Service {

	private Context context=null;
	/**
	 * Volatile so the check thread sees the true written by onDestroy; the loop tests it only
	 * between hourly sleeps.
	 */
	private volatile boolean threadDisable = false;
	/**
	 * Custom MIME type that marks this service's schedule rows in the Data table; the queries, the
	 * insert and the update here filter on or set it.
	 */
	private final String MIME_TYPE = "vnd.android.cursor.item/vnd.fm.last.android.profile";
	/**
	 * Set by check for the row being handled: interval is the number of days between contacts,
	 * taken from DATA2.
	 */
	private int interval    = 0;
	private int ring_type   = 0;
	private String display_name = null;
	
	/*wake lock*/
	public PowerManager.WakeLock SMwakelock=null;
	
	/**
	 * Dates in DATA8 are stored as text in this pattern, with English month names whatever the
	 * phone's language. Writes and parses must both use it, or parse will throw on the next check.
	 * check and initiation run on threads of their own and are synchronized, so they take turns with it.
	 */
	public SimpleDateFormat format_contactdate = new SimpleDateFormat("yyyy MMMdd HH:mm", Locale.US);
	public RingtoneManager ringtoneManager=new RingtoneManager(this);
	/**
	 * Created with the service on the main thread, so prompt posted to it runs there, where a
	 * Toast can be shown.
	 */
	public Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		context=this;
		
		PowerManager pm= (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off, so the hourly sleep and check
		// keep going; it is released in onDestroy.
		SMwakelock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SM Service");
		SMwakelock.acquire();
		new Thread(
					  new Runnable(){
						  public void run(){
							    // Any exception from check is logged and the loop goes on to the
							    // next hour, so a failed run does not end the thread.
							    while(!threadDisable){
								try{
									Log.i("service", "Service Starting abc" );
									/**
									 * check the time every hour.
									 */
									Thread.sleep(3600000);
									check();
									Log.v("SM Service","check");
								}
								catch(InterruptedException e){
									Log.e("SM Server", e.toString());
								}
								catch(Exception e){
									Log.e("SM Server", e.toString());
								}
							    }
						  }
					}
					).start();
	}
	
	/**
	 * Static and increased after each notify, so every notification gets its own id, which also
	 * goes into the intent data for NotificationDisplay to cancel.
	 */
	private static int notification_id=0;
	
	private synchronized void check() throws Exception{
		Date now = new Date();
		Date comDate;
        ContentResolver resolver = getContentResolver();
        // initListener stores DATA1 as "0", so rows it creates are left out here until DATA1 is
        // set to something else.
        Cursor manager = resolver.query(ContactsContract.Data.CONTENT_URI, null, "data1<>0  AND mimetype=\'"+MIME_TYPE+"\'" , null, null);
        /**
         * cursor the whole table
         */
        try{
        while(manager.moveToNext()){
        	// DATA8 holds the next contact time as text in format_contactdate's pattern; a row
        	// that fails to parse throws out of check and ends this hourly run.
        	comDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(ContactsContract.Data.DATA8)));

        	if(now.after(comDate)){
	           	String contact_id=manager.getString(manager.getColumnIndex(ContactsContract.Data.CONTACT_ID));
	           	String lookupkey = manager.getString(manager.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	           	/**
	           	 * get interval and ring type
	           	 */
	           	interval = manager.getInt(manager.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
	           	ring_type= manager.getInt(manager.getColumnIndex(ContactsContract.Data.DATA7));
        		// Looks up the contact's display name; a contact id with no row is skipped with no
        		// reminder and no date update.
        		Cursor n=resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "_id="+contact_id, null, null);
        		if(n.moveToNext()){
                	display_name=n.getString(n.getColumnIndex("display_name"));
                	Log.v("check",format_contactdate.format(comDate));
                	Log.v("check","contact_id:"+contact_id+"; ring_type:"+ring_type+"; display_name:"+display_name);
                	try{
                		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                		Notification notification = new Notification(R.drawable.signal, display_name,System.currentTimeMillis());
                		 
                		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NotificationDisplay.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                				.setData(Uri.parse(notification_id+"@@"+contact_id+"@@"+lookupkey+"@@"+display_name+"@@"+interval)),PendingIntent.FLAG_UPDATE_CURRENT);
                		notification.setLatestEventInfo(this, display_name,this.context.getResources().getString(R.string.notification_event_info).replace("{?}",display_name), contentIntent);
                		// DEFAULT_ALL asks for the default sound, vibration and lights.
                		notification.defaults=Notification.DEFAULT_ALL;
                		nm.notify(notification_id++, notification);
                	}
                	catch(Exception e){
                		Log.e("ringtone", e.toString());
                	}
                	/**
                	 * leave message on the screen.
                	 */
                	handler.post(prompt);
                	/**
                	 * update next contact date
                	 */
                    updateNextContactTime(contact_id, comDate, interval);
                    // Runs after the toast is posted and the date updated; waits ten seconds
                    // before the next due row while holding check's lock, so initiation cannot run
                    // meanwhile.
                    Thread.sleep(10000);
        		}
        		// Opened and closed only inside the due branch; rows not yet due never query the
        		// contact.
        		n.close();
           }
        }
        }
        finally{
        	// Runs even when a parse error or an interrupt leaves the loop early.
        	manager.close();
        }
	}
	
	/**
	 * move the next contact date forward by the interval until it is no longer in the past
	 * @param contact_id
	 * @param comDate
	 * @param interval
	 */
	private void updateNextContactTime(String contact_id, Date comDate, int interval){
		
		Date now=new Date();
		GregorianCalendar tempCal=new GregorianCalendar();
		
		// Steps by whole days from the old date, not from now, so the time of day stays the same:
		// a stored day 1 10:00 with interval 3, checked at day 8 noon, goes to day 4, day 7, then
		// day 10 10:00, the first not before now.
		while(true){
			tempCal.setTime(comDate);
			tempCal.add(GregorianCalendar.DATE, interval);
			comDate = tempCal.getTime();
			if(now.after(comDate))continue;
			else break;
		}
		
		ContentValues values = new ContentValues();
		ContentResolver resolver = getContentResolver();
		// Formatted with the same pattern check parses, so the next run can read it back.
		values.put(ContactsContract.Data.DATA8, format_contactdate.format(comDate));
		
		try{
			// Updates the contact's schedule rows, matched by contact id and MIME type; a failure
			// is only logged and the old date stays, so the contact is due again at the next
			// check.
			resolver.update(ContactsContract.Data.CONTENT_URI, values, "contact_id="+contact_id+" and mimetype=\'"+MIME_TYPE+"\'", null);
			Log.v("SM Service", "update contactTime success: " + format_contactdate.format(comDate));
		}
		catch(Exception e){
			Log.e("SM Service", "update:" + e.toString());
		}
		return;
	}
	
	/**
	 * Runs on the main thread through handler; it reads the display_name field as check last set
	 * it.
	 */
	public Runnable prompt = new Runnable() {
		@Override
		public void run() {
			try{
				Toast.makeText(context, context.getResources().getString(R.string.reminder_info).replace("{?}", display_name), Toast.LENGTH_LONG).show();
			}
			catch(Exception e){
				Log.e("run", e.toString());
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.context=this;
		/**
		 * run it in the thread.
		 */
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					initiation();
				}
				catch(Exception ex){
					Log.e("error", "init: "+ex.toString());
				}
			}
		}).start();
		
		// Returns whatever restart mode Service gives by default.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * initial the whole contact database
	 */
	@SuppressWarnings("deprecation")
	private synchronized boolean initiation(){
		ContentResolver resolver=this.getContentResolver();
		String rowid,dis_name;
		// Every contact, each checked on its own for an existing schedule row.
		Cursor manager=resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while(manager.moveToNext()){
			rowid = manager.getString(manager.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			dis_name=manager.getString(manager.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			/**
			 * get the cursor of contact
			 */
			Cursor c= resolver.query(ContactsContract.Data.CONTENT_URI, null, 
			    		ContactsContract.Data.CONTACT_ID
		                + " = " + rowid + " AND " 
		                + ContactsContract.Data.MIMETYPE
		                + "='" + MIME_TYPE + "'", null, null);
			// Only contacts with no row of MIME_TYPE get one, so repeated starts add no
			// duplicates.
			if(c.moveToNext()!=true){
				try{
					/**
					 * get the raw_table id
					 */
	        		Cursor cc = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
	    		    		ContactsContract.Data.CONTACT_ID
	    		                + " = " + rowid + " AND " 
	    		                + ContactsContract.Data.DISPLAY_NAME
	    		                + "=? AND "
	    		                + ContactsContract.Data.MIMETYPE
	    		                + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", new String[]{dis_name}, null);
	    			// A contact with no structured-name row matching its display name, such as one
	    			// saved with only a number, is passed over, and later contacts are still processed.
	    			if(cc.moveToNext()==true)
	    				initListener(cc.getInt(cc.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
	    			cc.close();
				}
	    		catch(Exception e){
					Log.e("init", e.toString());
					// Stops the whole scan on the first failure and reports false.
					return false;
	    		}
			}				
			c.close();
		}
		manager.close();
		return true;
	}
	
	/**
	 * initial a new contact information
	 * @param raw_contact_id
	 */
	@SuppressWarnings("deprecation")
	public void initListener(int raw_contact_id){
		String last_contact=null;
		Date default_lastcontact;
		/**
		 * default last contact date is today.
		 */
		default_lastcontact=new Date();
		// The last-contact and next-contact times all start at now, so a row, once its DATA1 is no
		// longer "0", is due on the next hourly check.
		last_contact = format_contactdate.format(default_lastcontact);
		ContentValues values=new ContentValues();
		
		// The new row hangs off the raw contact found in initiation; a Data row is inserted under
		// a raw contact, not a contact.
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
		values.put(ContactsContract.Data.MIMETYPE, MIME_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA1, "0");
		/**
		 * set default time interval 1.
		 */
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA2, "1");
        // DATA3 to DATA6 get the same starting text; of these time fields, only DATA8 is read back
        // by check.
        values.put(ContactsContract.CommonDataKinds.StructuredName.DATA3, last_contact);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA4, last_contact);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DATA5, last_contact);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DATA6, last_contact);
        /**
		 * ring type:ring:0 notification:1 alarm:2
		 */
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA7,"0");
		values.put(ContactsContract.CommonDataKinds.StructuredName.DATA8, last_contact);
		
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);	
		return;		
	}
	
	/**
	 * stop the check thread and release the wake lock
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		threadDisable = true;
		// Pairs the acquire in onCreate.
		SMwakelock.release();
		Log.v("SM Service","onDestroy");
	}
}
