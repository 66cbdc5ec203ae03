/*
 * Opens a TimePickerDialog and persists the chosen time as a 24-hour "HH:mm" string, whatever
 * clock format the dialog shows.
 */
package com.braleren.ringapp.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Edits a time of day stored as "HH:mm"; the extra "default" is shown when nothing is stored.
 */
public class TimePreference extends Preference {

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // Prefers the stored time, then the "default" extra, then "12:00". For example, "07:30"
        // splits into "07" and "30", which are parsed to 7 and 30.
        String[] time = getPersistedString(getExtras().getString("default", "12:00")).split(":");
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-pads with Locale.US so the digits stay ASCII and the split and parse above
                // can read them back. For example, 9:05 becomes "09:05".
                persistString(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]),
                DateFormat.is24HourFormat(getContext())).show();
    }
}
