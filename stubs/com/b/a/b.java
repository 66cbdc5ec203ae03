// Stand-in for material-calendarview's CalendarDay (not served).
package com.b.a;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class b {
    private final GregorianCalendar calendar;

    b(int year, int month, int day) {
        calendar = new GregorianCalendar(year, month, day);
    }

    /** The day as a Calendar. */
    public Calendar f() {
        return (Calendar) calendar.clone();
    }
}
