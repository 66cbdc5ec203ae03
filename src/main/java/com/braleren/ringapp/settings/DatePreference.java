/*
 * Lets the user pick a date in a DatePickerDialog. The chosen day is persisted as epoch
 * milliseconds, and that stored value preselects the dialog the next time it opens.
 */
package com.braleren.ringapp.settings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Edits a date stored as its millis.
 */
public class DatePreference extends Preference {

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Calendar date = new GregorianCalendar();
        // Falls back to the current time when nothing is stored yet, so the first dialog opens on
        // today.
        date.setTimeInMillis(getPersistedLong(date.getTimeInMillis()));
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, as Calendar expects. The new calendar is at
                // local midnight, so the stored millis mark the start of the chosen day in the
                // default time zone.
                persistLong(new GregorianCalendar(year, month, day).getTimeInMillis());
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }
}
