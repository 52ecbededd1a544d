package com.alvevel.android.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alvevel.android.main.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Receives call, SMS, phone-state and boot broadcasts, stamps the last-contact time on the
 * matching contact's data row and, where that channel is listened, the next-due date.
 */
public class Listener extends BroadcastReceiver{

	// Listened event
	public static int PHONE_LISTENED = 1;
	/**
	 * Bit flags combined in the contact row's DATA1; e.g. 3 listens to phone and SMS.
	 */
	public static int SMS_LISTENED = 2;
	public static int EMAIL_LISTENED = 4;
	public static int IM_LISTENED = 8;
	/**
	 * Minimum call-log duration, in seconds, for a call to count as contact.
	 */
	private static final long LEASTTIME = 15;
	
	private static final String CALLING_OUT_ACTION = "android.intent.action.CALL";
	private static final String INCOMING_CALL_ACTION = "android.intent.action.ANSWER";
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
	private static final String SEND_TO_ACTION = "android.intent.action.SENDTO";
	private static final String INSERT_ACTION = "android.intent.action.INSERT";
	private static final String READ_PHONE_STATE = "android.intent.action.PHONE_STATE";
	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private Context context;
	
	/**
	 * Both the last-contact and next-contact fields are stored in this text form, so readers must
	 * parse the same pattern; English month names keep it readable whatever the phone's language.
	 */
	public SimpleDateFormat format_contactdate = new SimpleDateFormat("yyyy MMMdd HH:mm", Locale.US);
	
	/**
	 * Static so the flag survives across receiver instances, which the system creates anew for
	 * each broadcast.
	 */
	private static boolean isCallValid = false;
	
	Handler handler = new Handler();
	Runnable runnable = new Runnable(){

    @Override
    public void run() {
    	try {
			// Sleeping gives the call log time to record the finished call before it is read.
			Thread.sleep(2000);
	    	getLastCallLogEntry(context);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }};
    
    

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored for the helpers below, which read contacts through this context.
		this.context = context;
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			Log.v("listen", "call out");
			DoCallingOut(intent);
        } else if(intent.getAction().equals(SMS_RECEIVED_ACTION)) {
			DoSMS_MMSReceiver(intent);
		} else if(intent.getAction().equals(READ_PHONE_STATE)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// A ringing call updates the contact at once; off-hook only marks the call as valid.
			switch (tm.getCallState()) {
		      case TelephonyManager.CALL_STATE_RINGING:
		  		Log.v("listen", "call in: ringing");
		  		isCallValid = true;
		  		DoPhoneStateChange(intent);
		        break;
		      case TelephonyManager.CALL_STATE_OFFHOOK:
		        Log.v("listen", "call in: offhook");
		        isCallValid = true;
		        break;
		      case TelephonyManager.CALL_STATE_IDLE:
		    	Log.v("listen", "call in: idle");
		    	// A call that rang or went off-hook has ended: read it from the call log.
		    	if (isCallValid) {
		    		isCallValid = false;
		    		handler.post(runnable);
		    	}
		        break;
		    }
			
		} else if (intent.getAction().equals(BOOT_COMPLETED)){
			SharedPreferences settings = context.getSharedPreferences("SMService",
					Context.MODE_PRIVATE);
			// Defaults to false, so the service stays off at boot until the settings screen has
			// stored a state.
			boolean isChecked = settings.getBoolean("isChecked", false);
			if (isChecked){
				context.startService(new Intent(context, SocialManagerService.class));
				Toast.makeText(context, "SM service on", Toast.LENGTH_LONG)
				.show();
			} else {
				Toast.makeText(context, "SM service off", Toast.LENGTH_LONG)
				.show();
			}
		}
	}
	
	private void getLastCallLogEntry(Context myContext) {
		String[] projection = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION};

		ContentResolver contentResolver = myContext.getContentResolver();

		// DEFAULT_SORT_ORDER puts the newest call first, so the first row is the last call.
		final Cursor cur = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);

		int numberColumn = cur.getColumnIndex(CallLog.Calls.NUMBER);

		int typeColumn = cur.getColumnIndex(CallLog.Calls.TYPE);
		
		int durationcolumn = cur.getColumnIndex(CallLog.Calls.DURATION);

		if (cur.moveToNext() == false) {
			 cur.close();
			 return;
		}

		String number = cur.getString(numberColumn);
		String type = cur.getString(typeColumn);
		long duration = cur.getLong(durationcolumn);
		cur.close();
		
		Toast.makeText(myContext, "number:"+number+" type:"+type+" duration:"+duration, Toast.LENGTH_SHORT)
		.show();
		Log.i("call", "call: number:"+number+" type:"+type+" duration:"+duration);
		
		// Calls shorter than LEASTTIME seconds are ignored.
		if (duration >= LEASTTIME) {
			Integer contactId = getContactIDWithPhoneNumber(number);
			
			if (contactId == null){
				Log.v("listen", "Contact Not Found ");		
			} else {
				updateLastCall(contactId, new Date());
			}
		}
	}
	
	private void DoCallingOut(Intent intent){
		String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		Integer contactId = getContactIDWithPhoneNumber(phoneNumber);
		
		if (contactId == null){
			Log.v("listen", "Contact Not Found ");		
		} else {
			updateLastCall(contactId, new Date());
			Log.i("listen", "call out: " + phoneNumber);
		}
	}
	
	private void updateLastCall(Integer contactId, Date newDate){
		ContentValues values = new ContentValues();
		GregorianCalendar tempCal = new GregorianCalendar();
		
		// The contact id is concatenated into the selection; it is an Integer, so only digits
		// reach the query.
		Cursor manager = context.getContentResolver().
					                                   query(ContactsContract.Data.CONTENT_URI, null, 
					                                		 ContactsContract.Data.CONTACT_ID +" = " + contactId 
					                                		 + " AND mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'",
					                                         null, null);
		try {
		if (manager.moveToNext()){
			// Is PHONE listened?
			int listen_type = Integer.parseInt(manager.getString(manager.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1)));
			if ((PHONE_LISTENED & listen_type) == PHONE_LISTENED)
			{
				int daysplus = Integer.parseInt(manager.getString(manager.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA2)));
				tempCal.setTime(newDate);
				// e.g. a DATA2 of 7 on a contact reached at 10:00 sets DATA8 to the same time
				// seven days later.
				tempCal.add(Calendar.DATE, daysplus);// next contact is due after the interval in days
				Date nextcontact = tempCal.getTime();
				values.put(ContactsContract.CommonDataKinds.GroupMembership.DATA8, format_contactdate.format(nextcontact));
			}
			// DATA3 holds the last call time and is written even when phone is not listened.
			values.put(ContactsContract.CommonDataKinds.GroupMembership.DATA3, format_contactdate.format(newDate));
			
			context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
						                        ContactsContract.Data.CONTACT_ID +" = " + contactId + 
						                        " AND mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null);

			Log.v("listen", "success: updateLastCall");
		} else {
			Log.v("listen", "failed: updateLastCall - can't find the contact");
		}
		}
		catch (Exception ex) {
			Log.e("listen", "failed: updateLastCall - " + ex.toString());
		}
		manager.close();
	}
	
	public void DoSystemStart(Intent intent){
		Intent serviceIntent = new Intent("com.alvevel.android.service.SocialManagerService");
		context.startService(serviceIntent);
		Log.v("SM Service", "Try to Start SocialManagerService Service ");		
	}

	
	public void DoSMS_MMSReceiver(Intent intent){
        Bundle bundle = intent.getExtras();                                          
        if (bundle != null)  
        {  
            Object[] myOBJpdus = (Object[]) bundle.get("pdus");   // 获得短信              
            SmsMessage[] messages = new SmsMessage[myOBJpdus.length]; 
            for (int i = 0; i < myOBJpdus.length; i++){             
                    messages[i] = SmsMessage.createFromPdu((byte[])myOBJpdus[i]);     
            }    

            for (SmsMessage currentMessage : messages) {                                  
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();       
                    
                    Integer contactId = getContactIDWithPhoneNumber(phoneNumber);
                    
                    // One unknown sender ends the loop, so later messages in the same broadcast
                    // are not recorded.
                    if (contactId == null){
                    	return;
                    }
                    
                    updateLastSMS(contactId, new Date());
                }
            }
	}
	
	private void updateLastSMS(Integer contactId, Date newDate){
		ContentValues values = new ContentValues();
		GregorianCalendar tempCal = new GregorianCalendar();
		
		Cursor manager = context.getContentResolver().
					                                   query(ContactsContract.Data.CONTENT_URI, null, 
					                                		 ContactsContract.Data.CONTACT_ID +" = " + contactId 
					                                		 + " AND mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'",
					                                         null, null);
		try {
		if (manager.moveToNext()){
			// Is SMS listened?
			int listen_type = Integer.parseInt(manager.getString(manager.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA1)));
			if ((SMS_LISTENED & listen_type) == SMS_LISTENED)
			{
				int daysplus = Integer.parseInt(manager.getString(manager.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DATA2)));
				tempCal.setTime(newDate);
				tempCal.add(Calendar.DATE, daysplus);// next contact is due after the interval in days
				Date nextcontact = tempCal.getTime();
				values.put(ContactsContract.CommonDataKinds.GroupMembership.DATA8, format_contactdate.format(nextcontact));
			}
			// DATA4 holds the last SMS time, written whether or not SMS is listened.
			values.put(ContactsContract.CommonDataKinds.GroupMembership.DATA4, format_contactdate.format(newDate));
			
			context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
						                        ContactsContract.Data.CONTACT_ID +" = " + contactId + 
						                        " AND mimetype='vnd.android.cursor.item/vnd.fm.last.android.profile'", null);

			Log.v("listen", "success: update last SMS time");
		} else {
			Log.v("listen", "failed: updateLastSMS - can't find the contact");
		}
		}
		catch (Exception ex) {
			Log.e("listen", "failed: updateLastSMS - " + ex.toString());
		}
		manager.close();
	}
	
	private void DoPhoneStateChange(Intent intent){
		String incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

		Integer contactId = getContactIDWithPhoneNumber(incoming_number);
		
			if (contactId != null){
				updateLastCall(contactId, new Date());
				Log.v("listen", "call in: " + incoming_number);
			}
	}
	
	
	/**
	 * Looks up a contact by exact number match; returns null when none is found.
	 */
	private Integer getContactIDfromPhoneNumber(final String phoneNumber)
	{
	  Integer contactId = 0;

	  final Cursor phone = context.getContentResolver().query(
		      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		      ContactsContract.CommonDataKinds.Phone.NUMBER+"=?", new String[] { String.valueOf(phoneNumber) },
		      null);

	  if (phone.moveToNext()) {
		  contactId = phone.getInt(phone.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		  Log.v("Listener", "Found contact for " + phoneNumber);
		  phone.close();
	  } else {
		  Log.v("Listener", "No Contact found for " + phoneNumber);
		  contactId = null;
	  }

	  return contactId;
	}
	
	// Looks up the contact id for a phone number, matching on number suffixes
	 private Integer getContactIDWithPhoneNumber(String phoneNumber)
	 {
		 // Three-digit area codes used to decide which suffix lengths are safe to compare.
		 String[] AreaCode = context.getResources().getStringArray(R.array.area_3code);
		 boolean isThreeCode = false;
		 Integer contactId = 0;
		 // raw number -> contact id, formatted number -> raw number
		 Map<String, Integer> contactIdMap=new HashMap<String, Integer>();
		 Map<String, String> phoneNumMap=new HashMap<String, String>();
		 Vector<String> formatNums=new Vector<String>();
		
		 // A broadcast without the number, such as a private caller's, matches no contact.
		 if (phoneNumber == null) return null;
		 // Only digits are kept, so "+1 (555) 010" becomes "1555010".
		 String formatNum = formatString(phoneNumber);
		 // A sender named in letters keeps no digits, and an empty suffix would match every number.
		 if (formatNum.length() == 0) return null;
		
		 // detect a three-digit area code at the usual offsets
		 if (formatNum.length()>=15)
		 {
		     for (int i = 0; i<AreaCode.length; i++)
			    	if (AreaCode[i].equals(formatNum.substring(formatNum.length()-15, formatNum.length()-12)))
			    	{
				    	isThreeCode = true;
				    	break;
			    	}
		 }
		
		 if (formatNum.length()>=14)
		 {
			 for (int i = 0; i<AreaCode.length; i++)
			     if (AreaCode[i].equals(formatNum.substring(formatNum.length()-14, formatNum.length()-11)))
			     {
			    	 isThreeCode = true;
			    	 break;
			     }
		 }
	
		 if (formatNum.length()>=13)
		 {
			 for (int i = 0; i<AreaCode.length; i++)
			    if (AreaCode[i].equals(formatNum.substring(formatNum.length()-13, formatNum.length()-10)))
			    {
			    	 isThreeCode = true;
			    	 break;
			    }
		 }
	
		 if (formatNum.length()>=12)
	      {
	    	  for (int i = 0; i<AreaCode.length; i++)
	  	    	if (AreaCode[i].equals(formatNum.substring(formatNum.length()-12, formatNum.length()-9)))
	  	    	{
	 	    	   isThreeCode = true;
	 	    	   break;
	  	    	}
	      }
	
	     if (formatNum.length()>=11)
	     {
	    	 for (int i = 0; i<AreaCode.length; i++)
	  	    	if (AreaCode[i].equals(formatNum.substring(formatNum.length()-11, formatNum.length()-8)))
	  	    	{
	 	    	   isThreeCode = true;
	 	    	   break;
	  	    	}
	     }
		 final Cursor phone = context.getContentResolver().query(
			      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
			      null, null, null);
		
	        // Every phone row is loaded; if two rows share a formatted number, the later one wins
	        // in phoneNumMap.
	        while (phone.moveToNext()) 
			{
				Integer contactId2 = phone.getInt(phone.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				String thisPhoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.
						CommonDataKinds.Phone.NUMBER));
				if (thisPhoneNumber!=null && !thisPhoneNumber.equals(""))
				{
					String formatNum2 = formatString(thisPhoneNumber);
					contactIdMap.put(thisPhoneNumber,contactId2);
					phoneNumMap.put(formatNum2,thisPhoneNumber);
					formatNums.add(formatNum2);
				        
		        }
			}
			phone.close();
	
			// contactIdMap is keyed by raw numbers, so this hit happens only when the stored
			// number is already all digits.
			if(contactIdMap.containsKey(formatNum))
				{contactId=contactIdMap.get(formatNum);
			}
			else if (phoneNumMap.containsKey(formatNum))
			{contactId = contactIdMap.get(phoneNumMap.get(formatNum));
			}
	        else
	        {
	        	// A stored number ending in the whole incoming number wins first, e.g. "861555010"
	        	// matches "1555010".
	        	for(int i=0; i<formatNums.size(); i++)
	               if(formatNums.get(i).endsWith(formatNum))
	               {
	                   contactId = contactIdMap.get(phoneNumMap.get(formatNums.get(i)));
	                   return contactId;
	               }
	        	// Fallback tries ever-shorter trailing matches, longest first, so a closer match
	        	// is taken before a looser one.
	        	int len=formatNum.length();
	        	if (len>16 && isThreeCode ==false)
	            {
	        		contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 16);
	        		if (contactId != null) return contactId;
	            }
	            if (len>15)
	            {
	        		contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 15);
	        		if (contactId != null) return contactId;
	            }
	            if(len>14)
	            {
	        		contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 14);
	        		if (contactId != null) return contactId;
	            }
	            if(len>13)
	            {
	            	contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 13);
	        		if (contactId != null) return contactId;
	            }
			    if(len>12)
			    {
			    	contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 12);
	        		if (contactId != null) return contactId;
			    }
			    if(len>11)
                {
					contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 11);
	        		if (contactId != null) return contactId;
                }
			    else if(len>10)
			    {
			    	// For 11-digit numbers only the last 8 digits, then 7, are compared.
			    	contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 8);
	        		if (contactId != null) return contactId;
			    	if (isThreeCode ==false)
	        		{
			    		contactId = compareWithNumber(contactIdMap, phoneNumMap, formatNums, formatNum, 7);
		        		if (contactId != null) return contactId;
	        		}
			    }
				return null;
			}
			return contactId;
	    }
	 
	 /**
	  * Returns the contact of the first stored number whose last digits equal those of
	  * formatNum, or null; the caller keeps digits no greater than formatNum's length.
	  */
	 private Integer compareWithNumber(Map<String, Integer> contactIdMap, Map<String, String> phoneNumMap, Vector<String> formatNums, String formatNum, int digits)
    {
		       int len=formatNum.length();
		       for(int i=0; i<formatNums.size(); i++)
		           if (formatNums.get(i).length()>=digits)
		    	   {
		    	       int len2=formatNums.get(i).length();
				       if(formatNums.get(i).substring(len2-digits,len2).equals(formatNum.substring(len-digits,len)))
				       {
					       return contactIdMap.get(phoneNumMap.get(formatNums.get(i)));
				       }

		    	   }
    	return null;
		 
    }
	
	/**
	 * Keeps only ASCII digits; an empty or all-symbol input gives "".
	 */
	private String formatString(String str)
	{	
        String numstr = "";
        str = str.trim();
        for (int i = 0; i < str.length(); i ++)
        {
        	if ((str.charAt(i) >= '0' ) && (str.charAt(i) <= '9'))
        		numstr += String.valueOf(str.charAt(i));
        }
        
        return numstr;
    }
}
