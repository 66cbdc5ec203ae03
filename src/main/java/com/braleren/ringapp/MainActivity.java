/*
 * Launcher activity that sends a first start to WelcomeActivity and otherwise shows one
 * MonthFragment per stored month. onCreate checks the repository for entries, brings the month
 * list up to date by calling AppReceiver.onReceive directly, and then either asks for the PIN or
 * shows the months. showMonths sets the unlocked flag, which onResume needs before it rebuilds the
 * fragments whenever the "pager_setup" preference is true. Each helper opens and closes
 * PeriodRepository around its own reads or writes. Static helpers give the weekday order and check
 * purchases.
 */
package com.braleren.ringapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.braleren.ringapp.util.Purchase;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The launcher: shows the stored months, or the welcome on a first start.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Calendar constants, SUNDAY = 1 to SATURDAY = 7. This is mutable and static, and tests
     * overwrite it and restore it in a finally block.
     */
    static int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

    private SharedPreferences preferences;
    private boolean unlocked;

    static DateFormatSymbols getDateFormatSymbols() {
        return DateFormatSymbols.getInstance();
    }

    /**
     * @return the short weekday names indexed from 1, the week's first day first.
     */
    static String[] getShortWeekdays() {
        // The result has slots 1 to 7, matching the layout of DateFormatSymbols; slot 0 stays
        // null.
        String[] weekdays = getDateFormatSymbols().getShortWeekdays();
        String[] shown = new String[8];
        for (int i = 0; i < 7; i++) {
            // Example with firstDayOfWeek = MONDAY (2): i = 0 picks (1 % 7) + 1 = 2, Monday; i = 6
            // picks (7 % 7) + 1 = 1, Sunday.
            shown[i + 1] = weekdays[(firstDayOfWeek - 1 + i) % 7 + 1];
        }
        return shown;
    }

    static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Only the two listed SKUs count; a null purchase is false.
     */
    static boolean isValidPurchase(Purchase purchase) {
        return purchase != null && ("remove_ads".equals(purchase.getSku())
                || "unlock_alarm_mode".equals(purchase.getSku()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The database is closed in the finally block before branching, so it is not left open
        // when the activity finishes early.
        PeriodRepository repository = PeriodRepository.getInstance(this);
        boolean hasEntries;
        try {
            repository.openDatabase();
            hasEntries = repository.hasEntries();
        } finally {
            repository.closeDatabase();
        }
        // The return keeps the rest of onCreate from running on a finishing activity.
        if (!hasEntries) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        // Calling onReceive directly updates the month list synchronously, before showMonths reads
        // the distinct months.
        AppReceiver.getInstance().onReceive(this,
                new Intent("com.braleren.ringapp.UPDATE_MONTH_LIST"));
        if (preferences.getBoolean("pin", false)) {
            askPin();
        } else {
            showMonths();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requiring unlocked keeps a resume from showing the calendar before the right PIN. A
        // stored true "pager_setup" asks for a rebuild, and showMonths clears it again.
        if (unlocked && preferences.getBoolean("pager_setup", false)) {
            showMonths();
        }
    }

    private void askPin() {
        // A numeric field whose digits are masked.
        final EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.main_pin_title)
                .setView(pin)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any mismatch, including an empty entry or no stored "change_pin"
                        // (equals(null) is false), opens a fresh dialog instead of the calendar.
                        if (pin.getText().toString().equals(preferences.getString("change_pin", null))) {
                            showMonths();
                        } else {
                            askPin();
                        }
                    }
                })
                .setNegativeButton(R.string.generic_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Shows one MonthFragment per stored month, replacing those shown before.
     */
    void showMonths() {
        // Set before building, so later resumes may rebuild without asking for the PIN again.
        unlocked = true;
        preferences.edit().putBoolean("pager_setup", false).apply();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removing every current fragment in the same transaction keeps a rebuild from showing
        // months twice.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        PeriodRepository repository = PeriodRepository.getInstance(this);
        try {
            repository.openDatabase();
            // Fragments are added in the order getDistinctMonths returns, which the tests expect
            // to be chronological.
            for (YearMonth month : repository.getDistinctMonths()) {
                transaction.add(R.id.months, MonthFragment.newInstance(month.getYear(), month.getMonth()));
            }
        } finally {
            repository.closeDatabase();
        }
        // commit is applied later on the main looper, which is why the tests idle before reading
        // fragments.
        transaction.commit();
    }

    /**
     * Yes refills the calendar from the date in FUTURE mode and rebuilds the months; No does
     * nothing.
     */
    void showRescheduleDialog(final GregorianCalendar date) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.main_reschedule_title)
                .setMessage(getString(R.string.main_reschedule_text,
                        DateFormat.getDateFormat(this).format(date.getTime())))
                .setPositiveButton(R.string.generic_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PeriodRepository repository = PeriodRepository.getInstance(MainActivity.this);
                        try {
                            repository.openDatabase();
                            repository.populate(date, PeriodRepository.PopulateMode.FUTURE);
                        } finally {
                            repository.closeDatabase();
                        }
                        showMonths();
                    }
                })
                .setNegativeButton(R.string.generic_button_no, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 and 2 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_settings);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_info);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case 2:
                AboutDialog.show(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
