package com.braleren.ringapp.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Edits an int between the "min" and "max" of its extras; "default" is shown when nothing
 * is stored.
 */
public class NumberPickerPreference extends Preference {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(getExtras().getInt("min"));
        picker.setMaxValue(getExtras().getInt("max"));
        picker.setValue(getPersistedInt(getExtras().getInt("default")));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a typed value that the keyboard's Done did not
                        picker.clearFocus();
                        persistInt(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
