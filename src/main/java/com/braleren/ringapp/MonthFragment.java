/*
 * Renders one month as a calendar grid: a header with the month name, a row of weekday names, then
 * one cell per day. Each day cell's background layers show the cycle style stored for that day and
 * mark today. The day cells are filled from the repository's rows for that year and month, with
 * blank cells before the first day and after the last. A long press on a day cell passes its date
 * to the activity's reschedule dialog.
 */
package com.braleren.ringapp;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crash.reporting.CrashReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthFragment extends Fragment implements View.OnLongClickListener {
    /**
     * month is a Calendar month index from 0 to 11, as the month-name lookup and
     * MonthDisplayHelper below expect.
     */
    public static MonthFragment newInstance(int year, int month) {
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        MonthFragment fragment = new MonthFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_month, container, false);
        int month = getArguments().getInt("month");
        int year = getArguments().getInt("year");

        // Only the first letter is uppercased, so a name given as "march" shows as "March".
        String monthName = MainActivity.getDateFormatSymbols().getMonths()[month];
        ((TextView) rootView.findViewById(R.id.monthName))
                .setText(monthName.substring(0,1).toUpperCase() + monthName.substring(1));

        GridLayout grid = rootView.findViewById(R.id.gridLayout);
        MonthDisplayHelper helper = new MonthDisplayHelper(year, month, MainActivity.firstDayOfWeek);
        // Grid children 0 to 6 hold the weekday header, so day cells begin at child 7. The offset
        // is the number of blank cells before day 1 for the configured first day of week, so an
        // offset of 3 puts day 1 in child 10.
        int start = helper.getOffset() + 7;
        int monthLength = helper.getNumberOfDaysInMonth();
        String[] days = MainActivity.getShortWeekdays();

        // weekday names are indexed from 1
        for (int i = 0; i < 7; i++) {
            ((TextView) grid.getChildAt(i)).setText(days[i + 1].toUpperCase());
        }

        // Blanks the leading cells that come before day 1.
        for (int i = 7; i < start; i++) {
            ((TextView) grid.getChildAt(i)).setText("");
        }

        PeriodRepository repository = PeriodRepository.getInstance(getActivity());
        try {
            // Declared outside the inner try so that the catch can report which grid child was
            // being filled when it failed.
            int i = start;
            Cursor cursor = null;

            try {
                repository.openDatabase();
                cursor = repository.queryMonth(year, month);
                // Each row takes the next cell in the order the cursor returns rows, and the
                // number shown comes from the row's own day column.
                while (cursor.moveToNext()) {
                    TextView item = (TextView) grid.getChildAt(i);
                    int day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
                    item.setText(String.valueOf(day));
                    // The day-number tag lets onLongClick rebuild the date and lets the today
                    // marker below find this cell.
                    item.setTag(day);
                    item.setOnLongClickListener(this);
                    // Maps the style to a level on background layer 0: style 0 gives 1, style 1
                    // gives 3 and style 2 gives 2. Any other value, such as -1 for pause days,
                    // leaves the level unchanged.
                    switch (cursor.getInt(cursor.getColumnIndexOrThrow("periodStyle"))) {
                        case 0:
                            ((LayerDrawable) item.getBackground().mutate()).getDrawable(0).setLevel(1);
                            break;
                        case 1:
                            ((LayerDrawable) item.getBackground().mutate()).getDrawable(0).setLevel(3);
                            break;
                        case 2:
                            ((LayerDrawable) item.getBackground().mutate()).getDrawable(0).setLevel(2);
                            break;
                    }
                    i++;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                CrashReporter.log("gridLayout child at: " + i);
                CrashReporter.report(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PeriodRepository.showError(getActivity(), getString(R.string.generic_sql_error_text));
            CrashReporter.report(e);
        } finally {
            // Balances openDatabase above, so the shared connection is closed only when no other
            // user still holds it.
            repository.closeDatabase();
        }

        // Blanks the cells after the last day. For example, a start of 10 with 31 days clears
        // children 41 to 44.
        for (int i = start + monthLength; i < 45; i++) {
            ((TextView) grid.getChildAt(i)).setText("");
        }

        Calendar calendar = MainActivity.getCalendar();
        if (month == calendar.get(Calendar.MONTH) &&
                year == calendar.get(Calendar.YEAR)) {
            // Only filled cells carry a tag, so a null result means no cell shows today's day
            // number. Setting layer 1 to level 1 draws the today marker.
            TextView dateView = grid.findViewWithTag(calendar.get(Calendar.DATE));
            if (dateView != null) {
                ((LayerDrawable) dateView.getBackground().mutate()).getDrawable(1).setLevel(1);
            }
        }

        return rootView;
    }

    @Override
    public boolean onLongClick(View v) {
        GregorianCalendar date = new GregorianCalendar(getArguments().getInt("year"),
                getArguments().getInt("month"), (Integer) v.getTag());
        MainActivity activity = (MainActivity) getActivity();
        activity.showRescheduleDialog(date);
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
