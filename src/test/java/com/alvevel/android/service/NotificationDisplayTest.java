package com.alvevel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationDisplayTest extends PhoneFixture {
	@Test
	public void showsTheReminderAndClearsItsNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under id 3, the first field of the data, which the activity clears on opening.
		nm.notify(3, new Notification());
		// Fields are split by "@@". Ann and 7 reappear in the name line and the message.
		Intent intent = new Intent(app, NotificationDisplay.class).setData(Uri.parse("3@@12@@lookup12@@Ann@@7"));
		NotificationDisplay activity = Robolectric.buildActivity(NotificationDisplay.class, intent).setup().get();
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.main);
		// Child 1 holds the badge and the name, child 2 the message and child 3 the buttons.
		ViewGroup top = (ViewGroup) main.getChildAt(1);
		assertTrue(top.getChildAt(0) instanceof QuickContactBadge);
		assertEquals("Ann", ((TextView) top.getChildAt(1)).getText());
		assertEquals("You have not been in touch with Ann for 7 days.", ((TextView) main.getChildAt(2)).getText());
		assertEquals(0, shadowOf(nm).size());
		((ViewGroup) main.getChildAt(3)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}
}
