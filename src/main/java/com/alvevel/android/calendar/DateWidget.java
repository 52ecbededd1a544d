package com.alvevel.android.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvevel.android.main.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Month calendar that opens on today's month with today marked. The four header buttons move the
 * shown month back or on by a year or a month, and tapping a day marks it as the chosen date.
 */
public class DateWidget extends Activity {
	/**
	 * Tests compare these backgrounds, so the three must stay distinct. A chosen day shows
	 * CHOSEN_COLOUR even when it is also today.
	 */
	private static final int DAY_COLOUR = 0xFFFFFFFF, TODAY_COLOUR = 0xFFFFE082, CHOSEN_COLOUR = 0xFF81C784;
	private final Calendar today = Calendar.getInstance();
	private final Calendar shown = Calendar.getInstance();
	private Calendar chosen = null;
	private TextView title = null;
	private LinearLayout days = null;
	private final SimpleDateFormat format_month = new SimpleDateFormat("MMMM yyyy");

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.choose_date);
		LinearLayout mainlayout = new LinearLayout(this);
		mainlayout.setOrientation(LinearLayout.VERTICAL);

		title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		mainlayout.addView(title, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout header = new LinearLayout(this);
		addMoveButton(header, R.drawable.prev_year, "Year", Calendar.YEAR, -1);
		addMoveButton(header, R.drawable.prev_month, "Month", Calendar.MONTH, -1);
		addMoveButton(header, R.drawable.next_month, "Month", Calendar.MONTH, 1);
		addMoveButton(header, R.drawable.next_year, "Year", Calendar.YEAR, 1);
		mainlayout.addView(header, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout weekdays = new LinearLayout(this);
		weekdays.setBackgroundColor(DAY_COLOUR);
		for (String name : getResources().getStringArray(R.array.week_day_names_en)) {
			// Zero width with weight 1 makes seven equal columns, lined up with the day cells
			// below.
			weekdays.addView(cell(name), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mainlayout.addView(weekdays, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		days = new LinearLayout(this);
		days.setOrientation(LinearLayout.VERTICAL);
		mainlayout.addView(days, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setContentView(mainlayout);

		// This must run before showMonth, whose column offset takes the weekday of the shown date
		// as that of the 1st. Kept on the 1st, month and year moves never clamp the day.
		shown.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
	}

	/**
	 * field and amount go straight to Calendar.add on shown. Equal weights give the four buttons
	 * equal widths.
	 */
	private void addMoveButton(LinearLayout header, int image, String word, final int field, final int amount) {
		Button bt = new Button(this);
		bt.setText(word);
		bt.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shown.add(field, amount);
				showMonth();
			}
		});
		header.addView(bt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	private TextView cell(String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(0xFF000000);
		tv.setPadding(0, 8, 0, 8);
		return tv;
	}

	/**
	 * False for a null calendar, so no day is marked chosen before the first tap.
	 */
	private boolean sameDay(Calendar c, int day) {
		return c != null && c.get(Calendar.YEAR) == shown.get(Calendar.YEAR)
				&& c.get(Calendar.MONTH) == shown.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == day;
	}

	/**
	 * Lays the shown month out in rows of weeks starting on Sunday, as week_day_names_en does;
	 * cells before the first day and after the last stay blank.
	 */
	private void showMonth() {
		title.setText(format_month.format(shown.getTime()));
		// Drop the old weeks, or each redraw would append another grid.
		days.removeAllViews();
		// 0 when the 1st is a Sunday, up to 6 for a Saturday.
		int offset = shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int last = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
		LinearLayout week = null;
		// Rounds up to whole weeks. Offset 6 and 31 days give (6 + 31 + 6) / 7 * 7 = 42 cells, six
		// rows; offset 0 and 28 days give 28.
		for (int i = 0; i < (offset + last + 6) / 7 * 7; i++) {
			if (i % 7 == 0) {
				week = new LinearLayout(this);
				days.addView(week, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			}
			// Day numbers start at 1 - offset, so leading cells get 0 or less and stay blank, like
			// those past last.
			final int day = i - offset + 1;
			boolean inMonth = day >= 1 && day <= last;
			TextView tv = cell(inMonth ? String.valueOf(day) : "");
			if (inMonth) {
				tv.setBackgroundColor(sameDay(chosen, day) ? CHOSEN_COLOUR : sameDay(today, day) ? TODAY_COLOUR : DAY_COLOUR);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A copy, so later month moves leave the chosen date alone. The redraw
						// then moves the mark.
						chosen = (Calendar) shown.clone();
						chosen.set(Calendar.DAY_OF_MONTH, day);
						showMonth();
					}
				});
			}
			week.addView(tv, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
