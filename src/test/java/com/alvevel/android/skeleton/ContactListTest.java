package com.alvevel.android.skeleton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.main.R;
import com.alvevel.android.stubs.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactListTest extends PhoneFixture {
	private ContactList activity;

	/** Adds the contacts, opens the list and returns the contacts' ids. */
	private List<Integer> open(String... names) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String name : names) {
			// All share one number, so rows tell contacts apart only by name and id.
			ids.add(Integer.valueOf(contactId(Start.addContact(name, "5550100"))));
		}
		activity = Robolectric.buildActivity(ContactList.class).setup().get();
		return ids;
	}

	/** The rows of the list or of the index: a header's letter, a name or an index button. */
	private List<String> rows(int id) {
		List<String> rows = new ArrayList<String>();
		for (TextView row : views(id)) {
			rows.add(row.getText().toString());
		}
		return rows;
	}

	private List<TextView> views(int id) {
		ViewGroup group = (ViewGroup) activity.findViewById(id);
		List<TextView> views = new ArrayList<TextView>();
		for (int i = 0; i < group.getChildCount(); i++) {
			Object child = group.getChildAt(i);
			// A row that is a group shows its text in its last child; a plain row is the text view
			// itself.
			views.add((TextView) (child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1) : child));
		}
		return views;
	}

	private void press(String index) {
		for (TextView button : views(R.id.listbutton)) {
			if (button.getText().toString().equals(index)) {
				// Clicks every button with that text; there is no break.
				button.performClick();
			}
		}
	}

	@Test
	public void listsByPinyinFiltersByIndexAndOpensAContact() {
		open("张伟", "Bob", "李娜", "Alice");
		// Latin names head under their capital, Chinese ones under the lower-case pinyin initial.
		assertEquals(Arrays.asList("A", "Alice", "B", "Bob", "l", "李娜", "z", "张伟"), rows(R.id.list));
		// "*" comes first, then one button per header.
		assertEquals(Arrays.asList("*", "A", "B", "l", "z"), rows(R.id.listbutton));
		press("l");
		assertEquals(Arrays.asList("l", "李娜"), rows(R.id.list));
		press("*");
		// Four headers and four names, since "*" lifts the filter.
		assertEquals(8, rows(R.id.list).size());

		// Item 1 hides the index, and item 0 brings its five buttons back.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(0, views(R.id.listbutton).size());
		shadowOf(activity).clickMenuItem(0);
		assertEquals(5, views(R.id.listbutton).size());

		// Row 5 is 李娜. The intent data is its view id, which is the contact id, then "@@" and the
		// name.
		TextView li = views(R.id.list).get(5);
		li.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactView.class.getName(), opened.getComponent().getClassName());
		assertEquals(li.getId() + "@@李娜", opened.getData().toString());
	}

	@Test
	public void sortsCapitalsFirstWithAHeaderPerLetterAndKeepsEqualNamesApart() {
		List<Integer> ids = open("bo", "Ann", "王芳", "王芳", "王芳", "wu", "Bo");
		// Capitals sort first, so "Bo" and "bo" sit under separate headers. 王 sorts by its pinyin,
		// ahead of "wu".
		assertEquals(Arrays.asList("A", "Ann", "B", "Bo", "b", "bo", "w", "王芳", "王芳", "王芳", "wu"), rows(R.id.list));
		List<TextView> views = views(R.id.list);
		for (int i = 0; i < 3; i++) {
			// The three equal names keep the order they were added in, each row with its own
			// contact id.
			assertEquals(ids.get(2 + i).intValue(), views.get(7 + i).getId());
		}
	}

	@Test
	public void eachContactKeepsARowOfItsOwnWithOrWithoutAName() {
		// A raw contact with only a phone row, listed as "Unnamed".
		long nameless = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		Start.addData(nameless, Phone.CONTENT_ITEM_TYPE, "5550199", Phone.TYPE_MOBILE);
		List<Integer> ids = open("张伟", "Bob", "章伟", "张伟"); // the same name apart, and the same pinyin
		ids.add(Integer.valueOf(contactId(nameless)));
		assertEquals(Arrays.asList("B", "Bob", "U", "Unnamed", "z", "张伟", "章伟", "张伟"), rows(R.id.list));
		Set<Integer> shown = new HashSet<Integer>();
		for (TextView row : views(R.id.list)) {
			shown.add(row.getId());
		}
		// Headers have no id. What remains must be each contact's id, once.
		shown.remove(View.NO_ID);
		assertEquals(new HashSet<Integer>(ids), shown);
	}
}
