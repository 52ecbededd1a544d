/*
 * Shows one contact's phone numbers, email addresses and IM accounts, and lets the user choose
 * which channels to track and how many days may pass between contacts. The settings live in one
 * ContactsContract Data row per contact under a custom mimetype: DATA1 holds a bit mask, DATA2 the
 * interval in days, DATA3 to DATA6 the last-contact time for phone, SMS, email and IM, and DATA8
 * the next-contact time. onCreate splits the intent data into contact_id and display_name, then
 * loads that row or creates it through initListener before building the views. The checkbox and
 * spinner listeners work out a new next-contact date with the two find methods, write it with the
 * changed setting, and post refresh to show it. The listeners rely on contact_id, listen_num,
 * interval and next_contact_date, all set in onCreate.
 */
package com.alvevel.android.skeleton;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvevel.android.main.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ContactView extends Activity
{
    /**
     * Each channel has its own bit, so several combine in one mask; phone plus email is 0x01 |
     * 0x04 = 0x05.
     */
    public static int PHONE_LISTENED = 0x01;
    public static int SMS_LISTENED = 0x02;
    public static int EMAIL_LISTENED = 0x04;
    public static int IM_LISTENED = 0x08;
    /**
     * Static, so every instance of this activity shares it and the latest onCreate overwrites it;
     * every query and update of the settings row is filtered on it.
     */
    public static String contact_id;
    public static String display_name;
    /**
     * Static and set in onCreate; refresh writes into whichever instance's view was assigned last.
     */
    public static TextView tvtime = null;
    /**
     * Holds the next-contact time as text in format_contactdate form, the same string that is
     * stored in DATA8.
     */
    public String next_contact_date;
    private Context context = null;
    /**
     * Created with the activity on the thread that builds it, so posted runnables run there after
     * the current listener returns.
     */
    private Handler handler = new Handler();
    /**
     * Copy of the DATA1 mask; the checkbox listener changes it only after the row update has
     * succeeded.
     */
    public int listen_num = 0;
    /**
     * Copy of the DATA2 interval; stays "1" when no settings row is read.
     */
    public String interval = "1";
    
    public int selectedringtone = 0;
    public RingtoneManager ringtoneManager = new RingtoneManager(this);
    
    /**
     * Every stored date in the profile row is written and parsed with this pattern, so changing it
     * makes existing rows unparseable and the parse calls below throw ParseException. Its month
     * names are English whatever the phone's language, so a change of language keeps rows readable.
     */
    public SimpleDateFormat format_contactdate = new SimpleDateFormat("yyyy MMMdd HH:mm", Locale.US);
    
    /**
     * Inserts the settings row for a raw contact: no channels tracked, a one-day interval, and the
     * current time as every last-contact and next-contact time. next_contact_date is set before
     * the insert, so onCreate shows this time even if the insert fails and only a log entry is
     * made.
     */
    public void initListener(int raw_contact_id)
    {
    	try
    	{
	    	Date default_lastcontact = new Date();	
	    	String last_contact = format_contactdate.format(default_lastcontact);
	    	next_contact_date = last_contact;
	    	ContentValues values = new ContentValues();
			values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
			// Every query and update in this class matches rows on this exact mimetype string, so
			// a change here must be made everywhere it appears.
			values.put(android.provider.ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.fm.last.android.profile");
			values.put(android.provider.ContactsContract.CommonDataKinds.GroupMembership.DATA1, "0");/*listen setting*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA2, "1");/*interval days*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA3, last_contact);/*last time*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA4, last_contact);/*last time*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA5, last_contact);/*last time*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA6, last_contact);/*last time*/
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA7, "0");
			values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA8, last_contact);/*next time*/
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
    	}
    	catch(Exception e)
    	{
    		Log.e("init", e.toString());
    	}
    }
    
    /**
     * For each bit set in listen_type, adds the interval to that channel's last-contact time and
     * keeps the latest of these, the current time and the stored DATA8 value. For example, with a
     * 3-day interval, a phone contact 5 days ago gives 2 days ago and loses to now, while an SMS 1
     * day ago gives 2 days ahead and wins unless DATA8 is later. Returns null when no row exists,
     * and returns now when the mask is 0.
     */
    public Date findNextContactDatebyListenerChange(int listen_type) throws ParseException
    {
    	GregorianCalendar tempCal = new GregorianCalendar();
    	Date tempDate = new Date();
    	if(listen_type != 0)
    	{
    		Cursor manager = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null
					, "contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'"
					, new String[]{contact_id}, null); 
    		// A date or interval that does not parse throws to the caller; the row is closed either way.
    		try
    		{
    		// Only the first matching row is read.
    		if(manager.moveToNext())	
    		{
    			Date nextcontact = new Date();
    			// A non-numeric interval throws NumberFormatException, which reaches the caller
    			// through the finally block.
    			int daysplus = Integer.parseInt(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA2)));
    	 		if((PHONE_LISTENED & listen_type) == PHONE_LISTENED )
    	 		{
    	 			tempDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA3)));
    	 			tempCal.setTime(tempDate);
    	 			tempCal.add(Calendar.DATE, daysplus);
    	 			tempDate = tempCal.getTime();
    	 			if(tempDate.after(nextcontact))
    	 			{
    	 				nextcontact = tempDate;
    	 			}
    	 		}
    	 		if((SMS_LISTENED & listen_type) == SMS_LISTENED )
    	 		{
    	 			tempDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA4)));
    	 			tempCal.setTime(tempDate);
    	 			tempCal.add(Calendar.DATE, daysplus);
    	 			tempDate = tempCal.getTime();
    	 			if(tempDate.after(nextcontact))
    	 			{
    	 				nextcontact = tempDate;
    	 			}
    	 		}
    	 		if((EMAIL_LISTENED & listen_type) == EMAIL_LISTENED )
    	 		{
    	 			tempDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA5)));
    	 			tempCal.setTime(tempDate);
    	 			tempCal.add(Calendar.DATE, daysplus);
    	 			tempDate = tempCal.getTime();
    	 			if(tempDate.after(nextcontact))
    	 			{
    	 				nextcontact = tempDate;
    	 			}
    	 		}
    	 		
    	 		if((IM_LISTENED & listen_type) == IM_LISTENED )
    	 		{
    	 			tempDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA6)));
    	 			tempCal.setTime(tempDate);
    	 			tempCal.add(Calendar.DATE, daysplus);
    	 			tempDate = tempCal.getTime();
    	 			if(tempDate.after(nextcontact))
    	 			{
    	 				nextcontact = tempDate;
    	 			}
    	 		}
    	 		
    	 		// The stored next date also takes part, so changing channels can move the date
    	 		// later but never earlier.
    	 		Date oldNextContactTime = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA8)));
				if(oldNextContactTime.after(nextcontact))
				{
					nextcontact = oldNextContactTime;
				}
    	 		
    	 		return nextcontact;
    		}
    		else
    		{
    			// Formatting this null result in the caller throws, and the checkbox catch block
    			// then restores the box.
    			return null;
    		}
    		}
    		finally
    		{
    			manager.close();
    		}
    	}
    	// With no channel tracked, the current time is returned and no row is read.
    	return tempDate;
    }
    
    /**
     * Moves the stored next-contact time by the difference between the new and old intervals.
     * Going from 7 days to 3 gives -4, so the date moves four days earlier. The last-contact times
     * are not read here.
     */
    public Date findNextContactDatebyIntervalChange(String new_interval, String old_interval, int listen_type) throws ParseException
    {
    	
    	GregorianCalendar tempCal = new GregorianCalendar();
    	Date tempDate = new Date();
    	if(listen_type != 0)
    	{
    		Cursor manager = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null
					, "contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'"
					, new String[]{contact_id}, null); 
    		try
    		{
    		// Both intervals are parsed before the row is checked, but this is inside the try, so
    		// the cursor is still closed when parsing fails.
    		int daysplus = Integer.parseInt(new_interval)-Integer.parseInt(old_interval);
    		if(manager.moveToNext())	
    		{
				// Only the first row's DATA8 is shifted; null is returned if no row exists.
				tempDate = format_contactdate.parse(manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA8)));
				tempCal.setTime(tempDate);
	 			tempCal.add(Calendar.DATE, daysplus);
	 			return tempCal.getTime();
    		}
    		else
    		{
    			return null;
    		}
    		}
    		finally
    		{
    			manager.close();
    		}
    	}
    	// When no channel is tracked, the current time is returned unchanged.
    	return tempDate;
    }
    
    /**
     * Adds a checkbox for one channel bit, checked when that bit is set in listen_num at build
     * time. On a toggle, the listener builds the new mask, works out the next date from it, writes
     * mask and date together, and only then updates listen_num and the shown date.
     */
    private void addListenCheckBox(LinearLayout parent, String text, final int listen_type)
    {
    	CheckBox cbListen = new CheckBox(this);
		cbListen.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		cbListen.setText(text);
		cbListen.setChecked((listen_num & listen_type) == listen_type);
		parent.addView(cbListen, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		cbListen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try
				{
					ContentValues values = new ContentValues();
					// Works on a copy so that listen_num stays at the stored value if anything
					// below throws.
					int v = listen_num;
					if(isChecked)
					{
						v |= listen_type;
					}
					else
					{
						v &= ~listen_type;
					}
					values.put(android.provider.ContactsContract.Data.DATA1,  v);
					// This must come before the update, because it reads the old DATA8 from the
					// row.
					Date next = findNextContactDatebyListenerChange(v);
					next_contact_date =  format_contactdate.format(next);
					values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA8, next_contact_date);
					// The selection matches every settings row of the contact, while the find
					// methods read only the first.
					getContentResolver().update(android.provider.ContactsContract.Data.CONTENT_URI, values,"contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'",new String[]{contact_id});
					listen_num = v;
					handler.post(refresh);
				}
				catch(Exception e)
				{
					Log.v("listen",e.toString());
					// Nothing was stored, so the box goes back to the stored mask without a new write.
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(!isChecked);
					buttonView.setOnCheckedChangeListener(this);
				}
			}
    	});
    }
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context = this;
        setContentView(R.layout.contactview);
        Resources resources = getResources();
        LinearLayout mainlayout = (LinearLayout)findViewById(R.id.main);
        
        Intent intent = getIntent();
        // The intent data must look like "id@@name"; without the separator, reading datas[1]
        // throws ArrayIndexOutOfBoundsException.
        String[] datas = intent.getData().toString().split("@@");
        contact_id = datas[0];
        display_name = datas[1];

		// All four cursors are opened before the settings row is checked, so the early return
		// below must close each of them.
		Cursor phone = getContentResolver().query(Phone.CONTENT_URI,
        		new String[]{Phone.TYPE,Phone.NUMBER},
                Phone.CONTACT_ID
                + " = ?",
                new String[]{contact_id}, null);
		Cursor email = getContentResolver().query(Email.CONTENT_URI,
        		new String[]{Email.TYPE,Email.DATA},
        		Email.CONTACT_ID
                + " = ?",
                new String[]{contact_id}, null);
		Cursor im = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
        		new String[]{Im.TYPE,Im.PROTOCOL,Im.DATA1},
				"contact_id = ? AND mimetype='vnd.android.cursor.item/im'"
				,
                new String[]{contact_id}, null);
		Cursor socialmanager = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null
				, "contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'"
				, new String[]{contact_id}, null); 
	    
		if (socialmanager.moveToNext()) 
		{
			// DATA1 is read as an int although initListener stores it as the string "0"; the
			// checkbox listener stores an int.
			listen_num = socialmanager.getInt(socialmanager.getColumnIndex(android.provider.ContactsContract.Data.DATA1));
			next_contact_date = socialmanager.getString(socialmanager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA8));
		} 
		else
		{
			Log.i("init", "initListener");
			
			// contact id and display name are passed as arguments so quotes in them cannot break the query
			Cursor cc = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null
					, "contact_id = ? AND " + android.provider.ContactsContract.Data.DISPLAY_NAME + "=?"
					+ " AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/name'"
					, new String[]{contact_id, display_name}, null); 
		    if (cc.moveToNext())
		    {
		    	// The new row starts with mask 0, so listen_num keeps its initial 0 and the
		    	// interval is read back as "1" further down.
		    	initListener(cc.getInt(cc.getColumnIndex(android.provider.ContactsContract.Data.RAW_CONTACT_ID)));
		    	cc.close();
		    }
		    else
		    {
		    	// Without a matching name row no profile row can be made, so the screen stays
		    	// empty apart from the layout; the cursors opened above are closed first.
		    	cc.close();
		    	phone.close();
		    	email.close();
		    	im.close();
		    	socialmanager.close();
		    	return;
		    }
		}
		socialmanager.close();
        // Set only on the path where a settings row exists or was just created; refresh depends on
        // it.
        tvtime = (TextView)findViewById(R.id.time);
        tvtime.setText(next_contact_date);
        
		/* divider */
        View line = new View(ContactView.this);
        line.setBackgroundColor(0xFFAAAAAA);
        mainlayout.addView(line, LayoutParams.FILL_PARENT, 3);
        /* divider */
		
		LinearLayout top = new LinearLayout(ContactView.this);	        // begin top
		ImageView iv = new ImageView(ContactView.this);
    	top.addView(iv, 40, 40);
    	iv.setBackgroundResource(R.drawable.contact);
    	TextView tvname = new TextView(ContactView.this);
    	tvname.setText(display_name);
    	tvname.setGravity(Gravity.LEFT);
    	tvname.setTextSize(20);
    	top.addView(tvname, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	mainlayout.addView(top, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		
		
        // The phone and SMS checkboxes both appear only when the contact has at least one phone
        // number; a channel with no entries gets no box, although its bit may still be set in the
        // stored mask.
        if (phone.getCount() > 0) 
        {
        	while (phone.moveToNext()) 
            {	
        		LinearLayout llphone = new LinearLayout(ContactView.this);
	        	TextView phoneinfo = new TextView(ContactView.this);
	        	llphone.addView(phoneinfo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	TextView tvphone = new TextView(ContactView.this);
	        	tvphone.setGravity(Gravity.RIGHT);
	        	llphone.addView(tvphone, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	mainlayout.addView(llphone, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	int phonetype = phone.getInt(phone.getColumnIndex(Phone.TYPE));
            	phoneinfo.setText(Phone.getTypeLabel(getResources(), phonetype,null));
            	tvphone.setText(phone.getString(phone.getColumnIndex(Phone.NUMBER)));
            }
        	// These boxes come after all the phone rows, so they sit below the numbers in the
        	// layout.
        	addListenCheckBox(mainlayout,resources.getString(R.string.phone_listen), PHONE_LISTENED);
        	addListenCheckBox(mainlayout,resources.getString(R.string.sms_listen), SMS_LISTENED);
        }
        phone.close();
        
        if (email.getCount() > 0) 
        {
        	while (email.moveToNext()) 
            {
        		LinearLayout llemail = new LinearLayout(ContactView.this);
	        	TextView emailinfo = new TextView(ContactView.this);
	        	llemail.addView(emailinfo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	TextView tvemail = new TextView(ContactView.this);
	        	tvemail.setGravity(Gravity.RIGHT);
	        	llemail.addView(tvemail, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	mainlayout.addView(llemail, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	
            	int emailtype = email.getInt(email.getColumnIndex(Email.TYPE));
            	emailinfo.setText(Email.getTypeLabel(getResources(), emailtype,null));
	        	tvemail.setText(email.getString(email.getColumnIndex(Email.DATA)));
            }
        	addListenCheckBox(mainlayout,resources.getString(R.string.email_listen), EMAIL_LISTENED);
        }
        email.close();
        
        // IM rows are labelled "type:protocol", and the account name is shown on the right.
        if(im.getCount() > 0)
        {
        	while(im.moveToNext())
        	{
        		LinearLayout llim = new LinearLayout(ContactView.this);
	        	TextView iminfo = new TextView(ContactView.this);
	        	llim.addView(iminfo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	TextView tvim = new TextView(ContactView.this);
	        	tvim.setGravity(Gravity.RIGHT);
	        	llim.addView(tvim, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	mainlayout.addView(llim, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	
	        	int improtocol = im.getInt(im.getColumnIndex(Im.PROTOCOL));
            	int imtype = im.getInt(im.getColumnIndex(Im.TYPE));
            	iminfo.setText(Im.getTypeLabel(getResources(), imtype,null)+":"+Im.getProtocolLabel(getResources(), improtocol ,null));
	        	tvim.setText(im.getString(im.getColumnIndex(Im.DATA1)));
        	}
        	addListenCheckBox(mainlayout,resources.getString(R.string.im_listen), IM_LISTENED);
        }
        im.close();

        // The settings row is queried again because onCreate may have just created it, so the
        // interval shown is the stored one.
        Cursor manager = getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null
				, "contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'"
				, new String[]{contact_id}, null); 
	    if (manager.moveToNext()) 
	    {
	    	interval = manager.getString(manager.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Event.DATA2));
	    }
	    manager.close();
	    TextView intervalinfo = new TextView(ContactView.this);
		mainlayout.addView(intervalinfo,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        intervalinfo.setText(resources.getString(R.string.set_interval));
	    Spinner intervalspin = new Spinner(this);
    	mainlayout.addView(intervalspin,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The listener is attached before the adapter and its first selection, so that first
        // callback also comes here.
        intervalspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String temp = parent.getAdapter().getItem(position).toString();
				// Selecting the interval already held writes nothing. This covers the first
				// selection made in onCreate and the reset done in the catch block.
				if(!temp.equals(interval))
				{
					try
					{
						ContentValues values = new ContentValues();
						// Must run before interval is overwritten, because the shift needs the old
						// value.
						Date next =  findNextContactDatebyIntervalChange(temp,interval,listen_num);
						next_contact_date =  format_contactdate.format(next);
						values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA8, next_contact_date);
						interval = temp;
						values.put(android.provider.ContactsContract.CommonDataKinds.Event.DATA2, interval);
						getContentResolver().update(android.provider.ContactsContract.Data.CONTENT_URI, values,"contact_id = ? AND " + android.provider.ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.fm.last.android.profile'",new String[]{contact_id});
						handler.post(refresh);
					}
					catch(Exception e)
					{
						Log.e("listen", e.toString());
						// The spinner goes back to the interval still held; that selection writes nothing.
						parent.setSelection(((ArrayAdapter<CharSequence>)parent.getAdapter()).getPosition(interval));
					}
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
    	});
    	// The entries must parse as whole day counts, since the find method calls Integer.parseInt
    	// on them.
    	ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this, R.array.interval, android.R.layout.simple_spinner_item);
		intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalspin.setAdapter(intervalAdapter);
		// getPosition returns -1 when the stored interval is not among the array entries.
		int pos = intervalAdapter.getPosition(interval);
		intervalspin.setSelection(pos);
		intervalspin.setPrompt(resources.getString(R.string.set_interval));
    	
    	LinearLayout llreturn = new LinearLayout(ContactView.this);
    	llreturn.setGravity(Gravity.CENTER);
    	Button btback = new Button(this);
    	btback.setText(resources.getString(R.string.back));
    	btback.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view)
    		{
    			// Only closes this screen; the setting changes were already written when they were
    			// made.
    			finish();
    		}
    		});
    	// The button is a fixed 100 pixels wide inside a centred row.
    	llreturn.addView(btback, 100, LayoutParams.WRAP_CONTENT);
    	mainlayout.addView(llreturn,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

    }

	/**
	 * Reads next_contact_date when it runs rather than when it is posted, so it shows the value
	 * the listener stored last.
	 */
	public Runnable refresh = new Runnable(){
        public void run() {
        	tvtime.setText(next_contact_date);
        }
    };
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
