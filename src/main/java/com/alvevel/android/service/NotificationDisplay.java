/*
 * Shows the details of one due contact reminder in a window of its own and clears the matching
 * status-bar notification. onCreate splits the intent's data string into notification id, contact
 * id, lookup key, display name and interval, and copies them into the fields. It then builds the
 * views in code under the layout's main container and finally cancels the notification by that id.
 * The Back button and onClick both just close the activity.
 */
package com.alvevel.android.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.alvevel.android.main.R;

public class NotificationDisplay extends Activity implements View.OnClickListener{
	/**
	 * Holds the id parsed from the intent; the notification that SocialManagerService posted under
	 * this same id is cancelled at the end of onCreate.
	 */
	private int notification_id=0x00000000;
	
	/**
	 * Static, so each launch overwrites the values left by the previous one; they are filled from
	 * the intent data in onCreate.
	 */
	public static String contact_id;
	public static String display_name;
	public static String interval;
	public static String lookupkey;
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		Resources resources=this.getResources();
		setContentView(R.layout.notificationview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		/**
		 * intent data: notification id@@contact id@@lookup key@@display name@@interval
		 */
		String intentdata=this.getIntent().getData().toString();
		String temp[]=intentdata.split("@@");
		// The first piece is the counter value SocialManagerService passed to nm.notify, so
		// parsing it here lets cancel remove that exact notification.
		notification_id=Integer.parseInt(temp[0]);
		Log.i("notification",notification_id+"");
		
		LinearLayout mainlayout=(LinearLayout)findViewById(R.id.main);
		/**
		 * set infomation for the display
		 */
		contact_id=temp[1];
		lookupkey=temp[2];
		display_name=temp[3];
		interval=temp[4];
		Log.v("Notification", contact_id+"  "+display_name);
		/**
		 * the top line of the app view
		 */
		View line2=new View(this);
		// Opaque grey strip, three pixels high and as wide as the parent.
		line2.setBackgroundColor(0xffaaaaaa);
		mainlayout.addView(line2,LayoutParams.FILL_PARENT,3);
		/**
		 * add the QuickContactBadge to the display
		 */
		LinearLayout top=new LinearLayout(this);
		QuickContactBadge badge=new QuickContactBadge(this);
		// getLookupUri needs both the numeric contact id and the lookup key carried in the intent;
		// the badge opens the contact's quick actions from that URI.
		badge.assignContactUri(ContactsContract.Contacts.getLookupUri(Integer.parseInt(contact_id), lookupkey));
		badge.setImageResource(R.drawable.contact);
		badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
		top.addView(badge, 80, 80);
		
		TextView tvname=new TextView(this);
		tvname.setText(display_name);
		tvname.setGravity(Gravity.LEFT);
		tvname.setTextSize(20);
		top.addView(tvname,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mainlayout.addView(top,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		TextView detailinfo= new TextView(this);
		// The resource text has {?} replaced by the name and {#} by the interval, which arrives as
		// text giving the number of days.
		detailinfo.setText(resources.getString(R.string.notification_detail).replace("{?}", display_name).replace("{#}", interval));
		detailinfo.setTextSize(12);
		mainlayout.addView(detailinfo,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		LinearLayout llreturn=new LinearLayout(this);
		llreturn.setGravity(Gravity.CENTER);		
		Button btback=new Button(this);
		btback.setText(getResources().getString(R.string.back)); 
		btback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		llreturn.addView(btback,100,LayoutParams.WRAP_CONTENT);
		mainlayout.addView(llreturn, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		/**
		 * clear the message;
		 */
		nm.cancel(notification_id);
		
	}
	
	@Override
	public void onClick(View v) {
		// Same action as the Back button's own listener: closing the activity.
		finish();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
}
