/*
 * Runs first-launch setup: an agreement dialog, then a chain of fragments that collect a start
 * date, a time of day, a number of pause days and an optional PIN. The activity itself listens to
 * each fragment's picker and keeps the picked values in its fields. next3 writes those values to
 * the default shared preferences, then a background task fills the period repository and schedules
 * alarms. next1 to next3 push each step under a named back-stack entry, and previous1 to previous3
 * pop back to an earlier one. The result starts at 2 and becomes RESULT_OK after a successful
 * save, or RESULT_CANCELED if the database fails.
 */
package com.braleren.ringapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.braleren.ringapp.settings.PinPreference;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity that presents the Eula and the configuration of the primary settings.
 * <p>
 * The Eula is only shown if it hasn't been accepted yet. It can be refused, in
 * which case the activity is closed.
 */
public class WelcomeActivity extends AppCompatActivity implements
        DialogInterface.OnClickListener,
        NumberPicker.OnValueChangeListener,
        TimePicker.OnTimeChangedListener,
        OnDateSelectedListener {

    // default values, updated when data is selected
    int[] selectedTime;
    /**
     * Days picked on the pause step. The default of 7 matches the picker's starting value and the
     * top of its 0–7 range.
     */
    int pauseDays;
    /**
     * Starts as the current moment and is replaced by the chosen day's Calendar. The background
     * save casts it to GregorianCalendar.
     */
    Calendar calendar;

    // convenient instance to prevent many method calls
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // initial result, replaced once the settings are saved
        setResult(2);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The time defaults to the current hour and minute, so a user who never touches the time
        // picker saves the time the screen was opened.
        calendar = Calendar.getInstance();
        selectedTime = new int[]{calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)};
        pauseDays = 7;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The "eula" flag defaults to true, so a fresh install shows the dialog. Accepting stores
        // false, and later starts skip straight to the steps.
        if (preferences.getBoolean("eula", true)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.welcome_eula_title)
                    .setView(R.layout.dialog_welcome_eula)
                    .setPositiveButton(R.string.welcome_eula_button_accept, this)
                    .setNegativeButton(R.string.welcome_eula_button_deny, this)
                    .show();
        } else if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            // The check above keeps onStart, which runs again each time the activity returns to
            // the foreground, from resetting the flow to the date step when a step is already
            // shown.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.welcome_fragment_in, R.anim.welcome_fragment_out)
                    .addToBackStack("date")
                    .replace(R.id.content, CalendarFragment.newInstance(this))
                    .commit();
        }
    }

    @Override
    public void onTimeChanged(TimePicker picker, int hourOfDay, int minutes) {
        // Hour is stored as 0–23, alongside the minute. saveSettings joins them without padding,
        // so 9:05 is saved as "9:5".
        this.selectedTime[0] = hourOfDay;
        this.selectedTime[1] = minutes;
    }

    /**
     * Accept records the agreement and opens the date step. Deny finishes the activity, leaving
     * the initial result of 2.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                preferences.edit().putBoolean("eula", false).apply();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.welcome_fragment_in, R.anim.welcome_fragment_out)
                        .addToBackStack("date")
                        .replace(R.id.content, CalendarFragment.newInstance(this))
                        .commit();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
        }
    }

    /**
     * The selected flag is ignored, so a deselect event also replaces the stored calendar.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // update the calendar instance
        calendar = date.getCalendar();
    }

    /**
     * Only the new value is kept. PauseFragment's picker limits it to 0–7.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int old, int pick) {
        pauseDays = pick;
    }

    /**
     * Finishing removes the setup screen, so pressing back in MainActivity does not return here.
     */
    private void launchMainActivity() {
        this.startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * Each step replaces the content and adds a back-stack entry named after the step it shows.
     * The previous methods pop back to those names.
     */
    public void next1(View v) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.welcome_fragment_in, R.anim.welcome_fragment_out)
                .addToBackStack("time")
                .replace(R.id.content, TimeFragment.newInstance(this))
                .commit();
    }

    /**
     * Flag 0 pops everything above the "date" entry but keeps that entry, so the calendar step it
     * added is on screen again.
     */
    public void previous1(View v) {
        getSupportFragmentManager().popBackStack("date", 0);
    }

    public void next2(View v) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.welcome_fragment_in, R.anim.welcome_fragment_out)
                .addToBackStack("pause")
                .replace(R.id.content, PauseFragment.newInstance(this))
                .commit();
    }

    public void previous2(View v) {
        getSupportFragmentManager().popBackStack("time", 0);
    }

    public void next3(View v) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.welcome_fragment_in, R.anim.welcome_fragment_out)
                .addToBackStack("pin")
                .replace(R.id.content, PinFragment.newInstance())
                .commit();

        // Saving happens as the PIN step opens, not on confirm, so the date, time and pause are
        // stored even if the PIN step is never finished.
        saveSettings();
    }

    public void previous3(View v) {
        getSupportFragmentManager().popBackStack("pause", 0);
    }

    /**
     * Preferences are written with commit, which blocks until they are stored, before the
     * background task starts. The date is stored as the picked day's millis. The task gets the
     * activity as context and the calendar field in its argument array.
     */
    public void saveSettings() {
        // save primary settings as separate values...
        preferences.edit()
                .putString("primary_time", selectedTime[0] + ":" + selectedTime[1])
                .putLong("primary_date_millis", calendar.getTimeInMillis())
                .putInt("pause", pauseDays)
                .putBoolean("update_notifications_1.1_to_1.2", false)
                .commit();

        // ...and set as a new period
        new AsyncTask<Object, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                PeriodRepository database = PeriodRepository.getInstance((Context) objects[0]);
                try {
                    database.openDatabase();
                    // populate works on a clone, and the alarm scheduling below gets a second
                    // clone. Neither can change the activity's calendar or the other's copy.
                    database.populate((GregorianCalendar) ((GregorianCalendar) objects[1]).clone(),
                            PeriodRepository.PopulateMode.ALL);
                    // set alarm
                    //noinspection ConstantConditions
                    GregorianCalendar calendarClone =
                            (GregorianCalendar) ((GregorianCalendar) objects[1]).clone();
                    //noinspection ConstantConditions
                    AppReceiver.scheduleAlarms((Context) objects[0], calendarClone);
                } catch (SQLiteException e) {
                    // db failed
                    e.printStackTrace();
                    // On failure the error is shown and reported and the result set to
                    // RESULT_CANCELED. Returning false stops onPostExecute from overwriting that
                    // result.
                    PeriodRepository.showError((Context) objects[0],
                            getString(R.string.generic_sql_error_text));
                    com.crash.reporting.CrashReporter.report(e);
                    // set result to CANCELED
                    setResult(RESULT_CANCELED);
                    return false;
                } finally {
                    // Runs on both the success and failure paths, so the database is closed either
                    // way.
                    database.closeDatabase();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // now primary settings are set and so we should return RESULT_OK
                if (saved) {
                    // onPostExecute runs on the main thread. A false result leaves the
                    // RESULT_CANCELED value set in the background untouched.
                    setResult(RESULT_OK);
                }
                Log.i("calendar", calendar.toString());
            }
        }.execute(this, calendar);
    }

    /**
     * A simple fragment that allows to put a PIN to protect the app.
     */
    public static class PinFragment extends Fragment {

        /**
         * pinView holds the view inflated from the stub on the first enable click. pinEnabled
         * tells the confirm button whether to read and store a PIN.
         */
        View pinView;
        boolean pinEnabled;

        public static PinFragment newInstance() {
            return new PinFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_welcome_pin, container, false);

            final TextView title = root.findViewById(R.id.textView15);
            Button enableButton = root.findViewById(R.id.button4);
            final Button disableButton = root.findViewById(R.id.button3);
            final Button confirmButton = root.findViewById(R.id.button);

            final View linearLayout = root.findViewById(R.id.linearLayout);
            final ViewStub viewStub = root.findViewById(R.id.viewStub);

            // The choice buttons start hidden and fade in after a one-second delay.
            linearLayout.setAlpha(0);
            linearLayout.animate().alpha(1).setDuration(1000).setStartDelay(1000).start();

            // Choosing no PIN fades out the question and the choices, then fades in the textView16
            // view and, last, the confirm button.
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    title.animate().alpha(0).setDuration(500).setStartDelay(0).start();
                    linearLayout.animate().alpha(0).setDuration(500).setStartDelay(0).start();

                    View via = root.findViewById(R.id.textView16);
                    via.setAlpha(0);
                    via.setVisibility(View.VISIBLE);
                    via.animate().alpha(1).setDuration(500).setStartDelay(500).start();

                    confirmButton.setAlpha(0);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.animate().setStartDelay(800).setDuration(500).alpha(1).start();

                    pinEnabled = false;
                }
            });

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    title.animate().alpha(0).setDuration(500).setStartDelay(0).start();
                    linearLayout.animate().alpha(0).setDuration(500).setStartDelay(0).start();

                    try {
                        // A ViewStub can be inflated only once. Keeping the result in pinView lets
                        // a second enable click reuse it instead of inflating again, which would
                        // throw IllegalStateException.
                        if (pinView == null) {
                            pinView = viewStub.inflate();
                        }
                        pinView.setAlpha(0);
                        pinView.animate().setStartDelay(500).setDuration(500).alpha(1).start();
                        pinEnabled = true;
                    } catch (IllegalStateException e) {
                        // inflating failed: continue without a PIN
                        pinEnabled = false;
                        // With no PIN view, the fragment falls back to no PIN, tells the user, and
                        // reports the stub's parent with the exception.
                        Toast.makeText(getActivity(), R.string.welcome_viewstub_bug, Toast.LENGTH_LONG).show();
                        com.crash.reporting.CrashReporter.log("viewstub parent: " + (viewStub==null ? "viewStub = null" : viewStub.getParent()));
                        com.crash.reporting.CrashReporter.report(e);
                    }

                    confirmButton.setAlpha(0);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.animate().setStartDelay(800).setDuration(500).alpha(1).start();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a PIN chosen, launching waits for a valid value; an invalid entry
                    // leaves the user on this step. A valid PIN is stored under "change_pin" and
                    // the "pin" flag is set before MainActivity opens.
                    if (pinEnabled) {
                        PinPreference.PinValue value = PinPreference.readPin(pinView);
                        if (value.isValid()) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                    .putBoolean("pin", true)
                                    .putString("change_pin", value.getPin())
                                    .apply();
                            ((WelcomeActivity) getActivity()).launchMainActivity();
                        }
                    } else {
                        ((WelcomeActivity) getActivity()).launchMainActivity();
                    }
                }
            });

            return root;
        }
    }

    /**
     * Lets the user pick 0 to 7 pause days, starting at 7, and reports each change to the listener
     * given at creation.
     */
    public static class PauseFragment extends Fragment {

        NumberPicker.OnValueChangeListener listener;

        public static PauseFragment newInstance(NumberPicker.OnValueChangeListener listener) {
            PauseFragment fragment = new PauseFragment();
            fragment.setListener(listener);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_welcome_pause, container, false);

            NumberPicker picker = root.findViewById(R.id.numberPicker2);
            View textView = root.findViewById(R.id.textView18);

            picker.setMinValue(0);
            picker.setMaxValue(7);
            picker.setValue(7);
            picker.setOnValueChangedListener(listener);

            picker.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_picker));

            textView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_picker_hint));

            return root;
        }

        public void setListener(NumberPicker.OnValueChangeListener listener) {
            this.listener = listener;
        }
    }

    public static class TimeFragment extends Fragment {

        TimePicker.OnTimeChangedListener listener;

        public static TimeFragment newInstance(TimePicker.OnTimeChangedListener listener) {
            TimeFragment fragment = new TimeFragment();
            fragment.setListener(listener);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The build check is an equality test, so only API 21 gets the alternate layout. Both
            // layouts need a timePicker2 view.
            View root;
            // API 21 uses its own layout
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                root = inflater.inflate(R.layout.fragment_welcome_time_api21, container, false);
            else
                root = inflater.inflate(R.layout.fragment_welcome_time, container, false);

            TimePicker picker = root.findViewById(R.id.timePicker2);

            // The picker follows the device's 12- or 24-hour setting. Values reach the listener as
            // 0–23 hours either way.
            picker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
            picker.setOnTimeChangedListener(listener);

            picker.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_picker));
            return root;
        }

        public void setListener(TimePicker.OnTimeChangedListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Shows a calendar preselected to today and reports selections to the listener. Its views
     * animate in one after another.
     */
    public static class CalendarFragment extends Fragment {
        OnDateSelectedListener listener;
        MaterialCalendarView calendarView;

        public static CalendarFragment newInstance(OnDateSelectedListener listener) {
            CalendarFragment fragment = new CalendarFragment();
            fragment.setListener(listener);
            return fragment;
        }

        public void setListener(OnDateSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_welcome_calendar, container, false);

            calendarView = root.findViewById(R.id.calendarView);
            // The listener is attached after this call, so preselecting today fires no callback.
            // The activity's own calendar already starts at the current moment, so continuing
            // without a tap keeps today.
            calendarView.setSelectedDate(Calendar.getInstance());
            calendarView.setOnDateChangedListener(listener);

            root.findViewById(R.id.textView).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_welcome));
            root.findViewById(R.id.textView2).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_hint));

            calendarView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_calendar));

            root.findViewById(R.id.buttonContinue).startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.welcome_button));

            return root;
        }
    }
}
