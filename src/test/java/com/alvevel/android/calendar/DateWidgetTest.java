package com.alvevel.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DateWidgetTest extends PhoneFixture {
	private ViewGroup root;

	/**
	 * Root's children follow DateWidget's order: 0 title, 1 move buttons, 2 weekday names, 3 day
	 * grid.
	 */
	private ViewGroup child(int i) {
		return (ViewGroup) root.getChildAt(i);
	}

	/** Checks the shown month against the calendar's own: title, first day's column, last day. */
	private void assertShows(Calendar month) {
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), ((TextView) root.getChildAt(0)).getText());
		// This changes the passed calendar, so callers hand in a clone.
		month.set(Calendar.DAY_OF_MONTH, 1);
		ViewGroup firstWeek = (ViewGroup) child(3).getChildAt(0);
		int column = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		assertEquals("1", ((TextView) firstWeek.getChildAt(column)).getText());
		if (column > 0) {
			assertEquals("", ((TextView) firstWeek.getChildAt(column - 1)).getText());
		}
		assertEquals(String.valueOf(month.getActualMaximum(Calendar.DAY_OF_MONTH)), lastDay());
	}

	/** The day grid's cells, week by week; each week holds seven. */
	private List<TextView> cells() {
		ViewGroup days = child(3);
		List<TextView> cells = new ArrayList<TextView>();
		for (int w = 0; w < days.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) days.getChildAt(w);
			assertEquals(7, week.getChildCount());
			for (int d = 0; d < 7; d++) {
				cells.add((TextView) week.getChildAt(d));
			}
		}
		return cells;
	}

	/**
	 * The last non-blank cell holds the highest day, since blanks only pad the first and last
	 * weeks.
	 */
	private String lastDay() {
		String last = "";
		for (TextView cell : cells()) {
			last = cell.getText().length() == 0 ? last : cell.getText().toString();
		}
		return last;
	}

	/**
	 * Null where no cell shows the number. Blank cells never match.
	 */
	private TextView day(int number) {
		for (TextView cell : cells()) {
			if (cell.getText().toString().equals(String.valueOf(number))) {
				return cell;
			}
		}
		return null;
	}

	private static int colour(View v) {
		// This holds only while cells get their colour through setBackgroundColor.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void showsTheMonthMovesByTheButtonsAndMarksATappedDay() {
		DateWidget widget = Robolectric.buildActivity(DateWidget.class).setup().get();
		assertEquals(app.getString(R.string.choose_date), widget.getTitle());
		root = (LinearLayout) ((ViewGroup) widget.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Sun", ((TextView) child(2).getChildAt(0)).getText());
		assertEquals("Sat", ((TextView) child(2).getChildAt(6)).getText());
		Calendar month = Calendar.getInstance();
		int today = month.get(Calendar.DAY_OF_MONTH);
		// Any day but today, to show that today is marked in the opening month.
		int otherDay = today == 1 ? 2 : 1;
		assertFalse(colour(day(otherDay)) == colour(day(today)));
		assertShows((Calendar) month.clone());

		// Each move is {button index, Calendar field, amount}. The buttons run previous year,
		// previous month, next month, next year. The net move is a year ahead, so no cell is today
		// and day 2 starts plain.
		int[][] moves = { { 0, Calendar.YEAR, -1 }, { 1, Calendar.MONTH, -1 }, { 2, Calendar.MONTH, 1 }, { 3, Calendar.YEAR, 1 }, { 3, Calendar.YEAR, 1 } };
		// Matches the widget, which keeps its shown date on the 1st.
		month.set(Calendar.DAY_OF_MONTH, 1);
		for (int[] move : moves) {
			child(1).getChildAt(move[0]).performClick();
			month.add(move[1], move[2]);
			assertShows((Calendar) month.clone());
		}
		int plain = colour(day(2));
		day(2).performClick();
		int chosen = colour(day(2));
		assertFalse(chosen == plain);
		// A second tap moves the mark, so only one day is chosen at a time.
		day(3).performClick();
		assertEquals(chosen, colour(day(3)));
		assertEquals(plain, colour(day(2)));
	}
}
