package com.alvevel.android.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.main.R;
import com.alvevel.android.stubs.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactSettingTest extends PhoneFixture {
	@Test
	public void listsContactsAndOpensOneUnlessItsNameIsShared() {
		String ann = contactId(Start.addContact("Ann", "5550100"));
		Start.addContact("Bob", "5550101");
		Start.addContact("Bob", "5550102");
		ContactSetting activity = Robolectric.buildActivity(ContactSetting.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2chao1"));
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		assertEquals(3, list.getChildCount());
		assertEquals("Bob", ((TextView) list.getChildAt(2).findViewById(R.id.contactname)).getText());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactView.class.getName(), opened.getComponent().getClassName());
		assertEquals(ann + "@@Ann", opened.getData().toString());

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Name Repetition", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, openCursors()); // the list's own
	}
}
