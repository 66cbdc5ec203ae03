// Stand-in for material-calendarview's MaterialCalendarView (not served): hands on to the
// framework's CalendarView.
package com.b.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.Calendar;

public class j extends CalendarView {
    public j(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedDate(Calendar date) {
        setDate(date.getTimeInMillis());
    }

    public void setOnDateChangedListener(final n listener) {
        setOnDateChangeListener(new OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                listener.a(j.this, new b(year, month, day), true);
            }
        });
    }
}
