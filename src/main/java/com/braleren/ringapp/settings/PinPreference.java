/*
 * Collects a PIN and its repeat in a dialog and persists the PIN only when both entries match and
 * are non-empty. When the dialog closes without a usable PIN and none is stored yet, it switches
 * off the two-state preference keyed "pin".
 */
package com.braleren.ringapp.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braleren.ringapp.R;

/**
 * Sets the PIN that protects the app: it is stored only when its two entries match.
 */
public class PinPreference extends DialogPreference {
    /**
     * Set when the dialog is bound and read back when it closes. It is null before the dialog has
     * been shown.
     */
    private View pinView;

    public PinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pin);
    }

    /**
     * Assumes the view contains the EditTexts pin and pin_repeat from R.layout.pin.
     */
    public static PinValue readPin(View pinView) {
        return new PinValue(((EditText) pinView.findViewById(R.id.pin)).getText().toString(),
                ((EditText) pinView.findViewById(R.id.pin_repeat)).getText().toString());
    }

    @Override
    public void onClick() {
        super.onClick();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        pinView = view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        PinValue value = readPin(pinView);
        // A valid PIN replaces any stored one, and the early return skips the lock check below.
        if (positiveResult && value.isValid()) {
            persistString(value.getPin());
            return;
        }
        if (positiveResult) {
            Toast.makeText(getContext(), R.string.pin_invalid, Toast.LENGTH_LONG).show();
        }
        // This check also runs on Cancel. If a PIN is already stored, a cancelled or mismatched
        // entry leaves both it and the lock unchanged.
        if (getPersistedString(null) == null) {
            // no PIN set: the lock can't stay on
            ((TwoStatePreference) findPreferenceInHierarchy("pin")).setChecked(false);
        }
    }

    public static class PinValue {
        private final String pin;
        private final String repeat;

        PinValue(String pin, String repeat) {
            this.pin = pin;
            this.repeat = repeat;
        }

        public boolean isValid() {
            // Two empty entries match, but they are still rejected. For example, "1234" and "1243"
            // fail, while "1234" twice passes.
            return !pin.isEmpty() && pin.equals(repeat);
        }

        public String getPin() {
            return pin;
        }
    }
}
