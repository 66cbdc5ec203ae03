/*
 * Hosts the app's header-based settings screen and its six fragments: calendar range,
 * notifications, privacy, premium purchases, an alarm-mode subscreen and a FAQ web page. Each
 * preference fragment fills in summaries when created and again on every preference change, then
 * turns the changed key into side effects. Calendar changes repopulate the period database or send
 * local broadcasts, and notification changes reschedule or remove notifications. Billing is set up
 * in onStart only when the activity opens on the premium fragment, and purchase results reach
 * onIabPurchaseFinished through onActivityResult with request code 555. Successful purchases are
 * stored as the "ads" and "alarm_mode_enabled" flags in default shared preferences, and the
 * premium and notifications fragments read those flags back to enable or disable entries.
 */
package com.braleren.ringapp;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braleren.ringapp.settings.LogActivity;
import com.braleren.ringapp.settings.PinPreference;
import com.braleren.ringapp.settings.SettingsPreferenceFragment;
import com.braleren.ringapp.util.IabHelper;
import com.braleren.ringapp.util.IabResult;
import com.braleren.ringapp.util.Purchase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Besides loading headers and whitelisting fragments, the activity owns the billing helper and is
 * the purchase listener that PremiumFragment passes to launchPurchaseFlow. That fragment casts
 * getActivity() to both SettingsActivity and OnIabPurchaseFinishedListener, so it must stay hosted
 * here.
 */
public class SettingsActivity extends DelegatePreferenceActivity implements IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Stays null unless onStart saw the premium fragment requested. The purchase callback and
     * onActivityResult both check for null before using it.
     */
    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ":android:show_fragment" is the intent extra PreferenceActivity uses to open a fragment
        // directly, so billing is prepared only when the premium page is the target. On every
        // other settings screen getIabHelper returns null.
        if (PremiumFragment.class.getName().equals(
                getIntent().getStringExtra(":android:show_fragment"))) {
            iabHelper = IabHelper.create(
                    this,
                    "YOUR_LICENSE_PUBLIC_KEY");
            // The dialog covers the screen while setup runs, so the premium entries are not tapped
            // before the helper is ready. The callback hides it whatever the setup result is.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.show();
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult iabResult) {
                    progressDialog.hide();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clean up in in-app billing service
        if (iabHelper != null) {
            // Every onStop that follows a premium-screen onStart releases the helper's service
            // connection. The field itself is left as it is.
            iabHelper.dispose();
        }
    }

    /**
     * PremiumFragment calls this to start purchase flows. The result is null when the activity was
     * not opened on the premium fragment.
     */
    public IabHelper getIabHelper() {
        return iabHelper;
    }

    @Override
    public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
        // Don't do anything if we've already cleared up iabHelper
        if (iabHelper == null)
            return;
        // Handles three outcomes. A failed result shows an error, except when its response code is
        // -1005, which stays silent. A result that reports success but fails
        // MainActivity.isValidPurchase also shows an error. A valid purchase sets the flag that
        // matches its SKU.
        if (iabResult.isFailure()) {
            if (iabResult.getResponse() != -1005) {
                PeriodRepository.showError(this, getString(R.string.iab_generic_error),
                        iabResult.getMessage());
            }
        } else if (!MainActivity.isValidPurchase(purchase)) {
            PeriodRepository.showError(this, getString(R.string.iab_generic_error),
                    iabResult.getMessage());
        } else {
            // The SKU strings must match the ones PremiumFragment passes to launchPurchaseFlow.
            // "remove_ads" clears "ads" and "unlock_alarm_mode" sets "alarm_mode_enabled". A valid
            // purchase of any other SKU changes nothing.
            if (purchase.getSku().equals("remove_ads")) {
                // Set ads to false
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("ads", false).apply();
            } else if (purchase.getSku().equals("unlock_alarm_mode")) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("alarm_mode_enabled", true).apply();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item with id 1 for the log screen. onMenuItemSelected matches on that id.
        menu.add(Menu.FIRST, 1, Menu.FIRST, R.string.settings_log_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // After starting LogActivity there is no break, so control falls into default and
            // returns whatever the superclass reports for the item.
            case 1:
                startActivity(new Intent(this, LogActivity.class));
            default:
                return super.onMenuItemSelected(featureId, item);
            // The Up arrow first gets the superclass's handling. Only when that reports the item
            // as unhandled does it act as Back, and the event is always reported as consumed.
            case android.R.id.home:
                if (!super.onMenuItemSelected(featureId, item))
                    onBackPressed();
                return true;
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header list comes from the pref_headers resource. Each header's fragment must also
        // pass isValidFragment below, or the system refuses to instantiate it.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Whitelists the six nested fragment classes the activity may instantiate by name. Any
        // other name, including an empty or unknown one, returns false. A new fragment, such as
        // one opened through onHeaderClick, has to be added here.
        if (NotificationsFragment.class.getName().equals(fragmentName)
                || CalendarFragment.class.getName().equals(fragmentName)
                || PrivacyFragment.class.getName().equals(fragmentName)
                || PremiumFragment.class.getName().equals(fragmentName)
                || SubscreenAlarmModeFragment.class.getName().equals(fragmentName)
                || FaqFragment.class.getName().equals(fragmentName))
            return true;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 555 is the request code both PremiumFragment purchase launches use, so only those
        // results go to the billing helper. All other request codes go to the superclass.
        if (requestCode == 555) {
            // A 555 result with no helper can happen if the activity was not opened on the premium
            // fragment. The user sees an error instead of the result being dropped.
            if (iabHelper == null) {
                PeriodRepository.showError(this, getString(R.string.iab_generic_error),
                        "IABHelper = null");
            } else
                iabHelper.handleActivityResult(requestCode, resultCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns a stored "HH:mm" string into the device's local time format for summaries. When the
     * key is missing, defaultValue is parsed instead.
     */
    public static String formatTime(Context context, SharedPreferences prefs, String key,
            String defaultValue) {
        String result;
        try {
            // The stored value is always parsed as 24-hour "HH:mm", so stored values must keep
            // that shape. For example, "18:30" parses to 18:30 on the epoch day.
            Date time = new SimpleDateFormat("HH:mm").parse(prefs.getString(key, defaultValue));
            // Reformats with the user's 12/24-hour setting. "18:30" shows as "6:30 PM" on a
            // 12-hour device and "18:30" on a 24-hour one.
            result = DateFormat.getTimeFormat(context).format(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable text, such as a value missing the colon, shows "?" instead of failing
            // the whole summary.
            result = "?";
        }
        return result;
    }

    /**
     * Calendar settings for the start date, the number of months shown ahead and behind, and the
     * pause length. Changes either rebuild the period data or notify listeners over local
     * broadcasts.
     */
    public static class CalendarFragment extends SettingsPreferenceFragment {
        LocalBroadcastManager localBroadcastManager;
        AppReceiver receiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Summaries are filled from stored values before any change happens. Keys with no case
            // in updatePreferenceSummary leave their preference's summary unchanged.
            super.onCreate(savedInstanceState);
            // Initial summaries
            updatePreferenceSummary(getSharedPreferences(), "primary_date_millis");
            updatePreferenceSummary(getSharedPreferences(), "further_months");
            updatePreferenceSummary(getSharedPreferences(), "previous_months");
            updatePreferenceSummary(getSharedPreferences(), "pause");
            // Additional arguments need to be passed in to num pickers
            Bundle futureMonths = findPreference("further_months")
                    .getExtras();
            // The extras carry each picker's default, min and max. The defaults 5, 2 and 7 match
            // the fallback values updatePreferenceSummary uses, so a never-set preference shows
            // the same number in its summary and its picker. Ranges are 0–11 months ahead, 0–4
            // months back and 0–7 pause days.
            futureMonths.putInt("default", 5);
            futureMonths.putInt("min", 0);
            futureMonths.putInt("max", 11);
            Bundle prevMonths = findPreference("previous_months")
                    .getExtras();
            prevMonths.putInt("default", 2);
            prevMonths.putInt("min", 0);
            prevMonths.putInt("max", 4);
            Bundle interruptionDays = findPreference("pause")
                    .getExtras();
            interruptionDays.putInt("default", 7);
            interruptionDays.putInt("min", 0);
            interruptionDays.putInt("max", 7);
            // Broadcast manager
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            receiver = AppReceiver.getInstance();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.braleren.ringapp.UPDATE_MONTH_LIST");
            intentFilter.addAction("com.braleren.ringapp.UPDATE_INTERRUPTION_DAYS");
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registration in onCreate, using the same manager and receiver
            // objects.
            localBroadcastManager.unregisterReceiver(receiver);
        }

        @Override
        public int getPreferencesXml() {
            return R.xml.pref_calendar;
        }

        /**
         * Writes a summary only for the three picker keys, using each key's own stored int with
         * the same defaults as the picker extras. With 1 future month, for example, the plural
         * resource selects its singular form, and the number is also passed as the format
         * argument.
         */
        public void updatePreferenceSummary(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "further_months":
                    int futureSize = sharedPreferences.getInt(key,
                            5);
                    findPreference(key).setSummary(
                            getResources().getQuantityString(
                                    R.plurals.settings_cal_sum_further_months, futureSize,
                                    futureSize));
                    break;
                case "previous_months":
                    int prevSize = sharedPreferences.getInt(key,
                            2);
                    findPreference(key).setSummary(
                            getResources().getQuantityString(
                                    R.plurals.settings_cal_sum_previous_months, prevSize, prevSize));
                    break;
                case "pause":
                    int days = sharedPreferences.getInt(key,
                            7);
                    // The pause summary is just the plain day count with no plural text, for
                    // example "7".
                    findPreference(key).setSummary(String.valueOf(days));
                    break;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Force a pager update
            sharedPreferences.edit().putBoolean("pager_setup", true).apply();
            // The summary is refreshed before the side effects run, so the screen shows the new
            // value even if the database step below fails.
            updatePreferenceSummary(sharedPreferences, key);
            switch (key) {
                case "primary_date_millis":
                    // A new start date repopulates the whole period table from that date. A stored
                    // value of 0 is read as the epoch.
                    PeriodRepository pr = PeriodRepository.getInstance(getActivity());
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(sharedPreferences.getLong(key,
                            0L));
                    try {
                        pr.openDatabase();
                        pr.populate(cal, PeriodRepository.PopulateMode.ALL);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        PeriodRepository.showError(getActivity(), getString(R.string.generic_sql_error_text));
                        com.crash.reporting.CrashReporter.report(e);
                    } finally {
                        // The database is closed in finally, so it is closed on success and after
                        // an SQLiteException alike. The error is shown to the user and reported
                        // instead of being thrown.
                        pr.closeDatabase();
                    }
                    break;
                case "further_months":
                    // Future and previous month counts both send the same list-update action,
                    // which the receiver registered in onCreate listens for.
                    localBroadcastManager.sendBroadcast(new Intent("com.braleren.ringapp.UPDATE_MONTH_LIST"));
                    break;
                case "previous_months":
                    localBroadcastManager.sendBroadcast(new Intent("com.braleren.ringapp.UPDATE_MONTH_LIST"));
                    break;
                case "pause":
                    // Pause length changes send their own action so interruption days are
                    // recalculated apart from the month list.
                    localBroadcastManager.sendBroadcast(new Intent("com.braleren.ringapp.UPDATE_INTERRUPTION_DAYS"));
                    break;
            }
        }
    }

    /**
     * Notification settings. Each switch or time change is mapped to scheduling, removing or
     * rescheduling a notification type through the shared NotificationScheduler.
     */
    public static class NotificationsFragment extends SettingsPreferenceFragment {
        NotificationScheduler scheduler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Scheduler
            scheduler = NotificationScheduler.getInstance(getActivity());
            // Initial summaries
            updatePreferenceSummary(getSharedPreferences(), "notifications_master");
            // The reminder-time keys write their summary onto the reminder switch itself. They are
            // only called when the switch is on, so they don't overwrite the "switched off"
            // summary set just above.
            updatePreferenceSummary(getSharedPreferences(), "primary_time");
            // Reminder time summaries only when the reminder is switched on
            updatePreferenceSummary(getSharedPreferences(), "insertion_reminder");
            if (((SwitchPreference)findPreference("insertion_reminder")).isChecked())
                updatePreferenceSummary(getSharedPreferences(), "insertion_reminder_time");
            updatePreferenceSummary(getSharedPreferences(), "removal_reminder");
            if (((SwitchPreference)findPreference("removal_reminder")).isChecked())
                updatePreferenceSummary(getSharedPreferences(), "removal_reminder_time");
            updatePreferenceSummary(getSharedPreferences(), "purchase_reminder");
            updatePreferenceSummary(getSharedPreferences(), "postpone_minutes");
            // Default values and limits for the pickers
            Bundle primaryTime = findPreference("primary_time").getExtras();
            // Time pickers get a "HH:mm" string default, while hour, day and minute pickers get
            // int default/min/max. Each default matches the fallback used when reading the same
            // key: reminder hours 2 (range 1–24), purchase days 3 (1–7), postpone minutes 60
            // (5–60), times "12:00".
            primaryTime.putString("default", "12:00");
            Bundle insertionReminder = findPreference(
                    "insertion_reminder_time").getExtras();
            insertionReminder.putInt("default",
                    2);
            insertionReminder.putInt("min", 1);
            insertionReminder.putInt("max", 24);
            Bundle removalReminder = findPreference("removal_reminder_time")
                    .getExtras();
            removalReminder.putInt("default", 2);
            removalReminder.putInt("min", 1);
            removalReminder.putInt("max", 24);
            Bundle purchaseReminderDays = findPreference(
                    "purchase_reminder_days").getExtras();
            purchaseReminderDays.putInt("default",
                    3);
            purchaseReminderDays.putInt("min", 1);
            purchaseReminderDays.putInt("max", 7);
            Bundle purchaseReminderTime = findPreference(
                    "purchase_reminder_time").getExtras();
            purchaseReminderTime.putString("default",
                    "12:00");
            Bundle postponeMins = findPreference("postpone_minutes")
                    .getExtras();
            postponeMins.putInt("default", 60);
            postponeMins.putInt("min", 5);
            postponeMins.putInt("max", 60);
            // Set a click listener on the subscreen to launch fragment
            findPreference("subscreen_alarm_mode")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Builds a header on the fly and opens SubscreenAlarmModeFragment as
                            // if it were a top-level header. That class name is whitelisted in
                            // isValidFragment, which makes this work.
                            Header header = new Header();
                            header.fragment = SubscreenAlarmModeFragment.class.getName();
                            header.titleRes = R.string.settings_not_alarm_mode;
                            ((SettingsActivity)getActivity()).onHeaderClick(header, 0);
                            return true;
                        }
                    });
        }

        @Override
        public void onStart() {
            super.onStart();
            // Disable alarm mode setting if not unlocked
            if (!getSharedPreferences().getBoolean("alarm_mode_enabled", false)) {
                // Without the "alarm_mode_enabled" purchase flag, the alarm-mode entry is greyed
                // out and labelled as premium. Doing this in onStart means it is checked again
                // each time the screen becomes visible, for example after returning from the
                // premium page.
                Preference preference = findPreference("subscreen_alarm_mode");
                preference.setEnabled(false);
                preference.setSummary(R.string.settings_premium_feature);
            } else
                updatePreferenceSummary(getSharedPreferences(), "subscreen_alarm_mode");
        }

        @Override
        public int getPreferencesXml() {
            return R.xml.pref_notifications;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            // Refreshes the summary first, then changes the schedule. Keys with no case below,
            // such as "postpone_minutes", only update their summary.
            updatePreferenceSummary(sharedPreferences, key);
            // Make the necessary changes to the scheduler
            switch (key) {
                case "notifications_master":
                    // Reads the switch widget's checked state rather than the value in
                    // sharedPreferences. Turning the master switch on schedules every enabled
                    // notification, and turning it off clears all of them.
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleEnabled();
                    } else
                        scheduler.clearAll();
                    break;
                case "primary_time":
                    // A new primary time moves every notification, so all are cleared and the
                    // enabled ones scheduled again. This avoids leaving alarms set for the old
                    // time.
                    scheduler.clearAll();
                    scheduler.scheduleEnabled();
                    break;
                case "insertion_time":
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleNotification(NotificationScheduler.INSERTION);
                    } else
                        scheduler.removeNotification(NotificationScheduler.INSERTION, true);
                    break;
                case "insertion_reminder":
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleNotification(NotificationScheduler.INSERTION_REMINDER);
                    } else
                        scheduler.removeNotification(NotificationScheduler.INSERTION_REMINDER, true);
                    break;
                case "insertion_reminder_time":
                    // A changed reminder offset removes the pending reminder before scheduling it
                    // again, so only the new time stays scheduled. The same remove-then-schedule
                    // order is used for the removal and purchase reminders.
                    scheduler.removeNotification(NotificationScheduler.INSERTION_REMINDER, true);
                    scheduler.scheduleNotification(NotificationScheduler.INSERTION_REMINDER);
                    break;
                case "removal_time":
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleNotification(NotificationScheduler.REMOVAL);
                    } else
                        scheduler.removeNotification(NotificationScheduler.REMOVAL, true);
                    break;
                case "removal_reminder":
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleNotification(NotificationScheduler.REMOVAL_REMINDER);
                    } else
                        scheduler.removeNotification(NotificationScheduler.REMOVAL_REMINDER, true);
                    break;
                case "removal_reminder_time":
                    scheduler.removeNotification(NotificationScheduler.REMOVAL_REMINDER, true);
                    scheduler.scheduleNotification(NotificationScheduler.REMOVAL_REMINDER);
                    break;
                case "purchase_reminder":
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        scheduler.scheduleNotification(NotificationScheduler.PURCHASE_REMINDER);
                    } else
                        scheduler.removeNotification(NotificationScheduler.PURCHASE_REMINDER, true);
                    break;
                case "purchase_reminder_days":
                // Days and time share one branch because either change moves the same purchase
                // reminder.
                case "purchase_reminder_time":
                    scheduler.removeNotification(NotificationScheduler.PURCHASE_REMINDER, true);
                    scheduler.scheduleNotification(NotificationScheduler.PURCHASE_REMINDER);
                    break;
            }
        }

        public void updatePreferenceSummary(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "notifications_master":
                    // The master switch changes its title rather than its summary. A missing value
                    // counts as on.
                    if (sharedPreferences.getBoolean(key,
                            true)) {
                        findPreference(key).setTitle(R.string.settings_not_master_switch_on);
                    } else
                        findPreference(key).setTitle(R.string.settings_not_master_switch_off);
                    break;
                case "primary_time":
                    // The primary time is shown in the device's time format, with "12:00" when
                    // nothing is stored.
                    findPreference(key).setSummary(
                            formatTime(getActivity(), sharedPreferences,
                                    "primary_time",
                                    "12:00"));
                    break;
                case "insertion_reminder":
                    // With the switch on, the summary shows the reminder offset in hours, for
                    // example "2 hours" with the default. With it off, the summary says the
                    // reminder is switched off.
                    SwitchPreference insertionReminder = (SwitchPreference) findPreference(key);
                    if (insertionReminder.isChecked()) {
                        int hours = sharedPreferences.getInt(
                                "insertion_reminder_time",
                                2);
                        insertionReminder.setSummary(getResources().getQuantityString(
                                R.plurals.settings_not_sum_reminder_hours, hours, hours));
                    } else
                        insertionReminder.setSummary(R.string.settings_not_switched_off);
                    break;
                case "insertion_reminder_time":
                    int insertReminderHours = sharedPreferences.getInt(key,
                            2);
                    // The hours are shown on the "insertion_reminder" switch, not on the time
                    // preference, so changing the time updates what the switch displays.
                    findPreference("insertion_reminder")
                            .setSummary(
                                    getResources().getQuantityString(
                                            R.plurals.settings_not_sum_reminder_hours,
                                            insertReminderHours, insertReminderHours));
                    break;
                case "removal_reminder":
                    SwitchPreference removalReminder = (SwitchPreference) findPreference(key);
                    if (removalReminder.isChecked()) {
                        int hours = sharedPreferences.getInt(
                                "removal_reminder_time",
                                2);
                        removalReminder.setSummary(getResources().getQuantityString(
                                R.plurals.settings_not_sum_reminder_hours, hours, hours));
                    } else
                        removalReminder.setSummary(R.string.settings_not_switched_off);
                    break;
                case "removal_reminder_time":
                    int removeReminderHours = sharedPreferences.getInt(key,
                            2);
                    findPreference("removal_reminder").setSummary(
                            getResources().getQuantityString(
                                    R.plurals.settings_not_sum_reminder_hours, removeReminderHours,
                                    removeReminderHours));
                    break;
                case "purchase_reminder":
                    SwitchPreference purchaseReminder = (SwitchPreference) findPreference(key);
                    // An unchecked purchase reminder stops here. A checked one has no break and
                    // falls into the days/time case, so all three keys build the same combined
                    // summary.
                    if (!purchaseReminder.isChecked()) {
                        purchaseReminder.setSummary(R.string.settings_not_switched_off);
                        break;
                    }
                    // When switched on, falls through to show the reminder schedule
                case "purchase_reminder_days":
                case "purchase_reminder_time":
                    // Both values come from their own keys whichever key changed. With the
                    // defaults, days 3 and time "12:00" give the plural string for 3 with the
                    // formatted time as its second argument.
                    String time = formatTime(getActivity(), sharedPreferences,
                            "purchase_reminder_time",
                            "12:00");
                    int days = sharedPreferences.getInt(
                            "purchase_reminder_days",
                            3);
                    findPreference("purchase_reminder").setSummary(
                            getResources().getQuantityString(
                                    R.plurals.settings_not_sum_purchase_reminder_time, days, days,
                                    time));
                    break;
                case "postpone_minutes":
                    int postponeMins = sharedPreferences.getInt(key,
                            60);
                    findPreference(key).setSummary(
                            getString(R.string.settings_not_postpone_time_summary, postponeMins));
                    break;
                case "subscreen_alarm_mode":
                    // The entry's summary mirrors the "alarm_mode" flag that the subscreen's own
                    // preference controls, and defaults to off.
                    boolean alarmModeEnabled = sharedPreferences.getBoolean(
                            "alarm_mode", false);
                    findPreference(key).setSummary(
                            alarmModeEnabled ? R.string.settings_alarm_mode_on
                                    : R.string.settings_alarm_mode_off);
                    break;
            }
        }
    }

    /**
     * Privacy settings. The visibility summary depends on the platform version, and the PIN switch
     * drives a separate PIN preference.
     */
    public static class PrivacyFragment extends SettingsPreferenceFragment {
        @Override
        public int getPreferencesXml() {
            return R.xml.pref_privacy;
        }

        public void updatePreferenceSummary(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "visibility":
                    // Lollipop and newer get a different visibility explanation than older
                    // releases. Nothing else in this fragment depends on the version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findPreference(key).setSummary(R.string.settings_not_visibility_summary);
                    } else
                        findPreference(key).setSummary(R.string.settings_not_visibility_summary_old);
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            updatePreferenceSummary(getSharedPreferences(), "visibility");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            switch (key) {
                case "pin":
                    // Turning the PIN switch on opens the change_pin dialog at once so a PIN is
                    // set. Turning it off deletes the stored change_pin value.
                    if (((SwitchPreference) findPreference(key)).isChecked()) {
                        ((PinPreference) findPreference("change_pin")).onClick();
                    } else
                        sharedPreferences.edit().remove("change_pin").apply();
                    break;
            }
        }
    }

    /**
     * Premium page with two purchase entries. Both launch billing flows through the activity's
     * helper and are enabled only while their feature is not yet owned.
     */
    public static class PremiumFragment extends SettingsPreferenceFragment {

        /**
         * Looked up in onCreate and used again in onResume, so both must exist in pref_premium.
         */
        Preference adsPreference;
        Preference unlockAlarmModePreference;

        @Override
        public int getPreferencesXml() {
            return R.xml.pref_premium;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adsPreference = findPreference("pref_ads");
            unlockAlarmModePreference = findPreference("pref_unlock_alarm_mode");
            // The activity is the purchase listener, and request code 555 routes the billing
            // result back through SettingsActivity.onActivityResult. An IllegalStateException from
            // the helper is shown to the user and reported instead of crashing.
            adsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingsActivity) getActivity()).getIabHelper().launchPurchaseFlow(getActivity(),
                                "remove_ads", 555, (IabHelper.OnIabPurchaseFinishedListener) getActivity());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        PeriodRepository.showError(getActivity(), getString(R.string.iab_generic_error), e.getMessage());
                        com.crash.reporting.CrashReporter.report(e);
                    }
                    return true;
                }
            });
            // Same flow as the ads entry, for the "unlock_alarm_mode" SKU.
            unlockAlarmModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingsActivity)getActivity()).getIabHelper().launchPurchaseFlow(getActivity(), "unlock_alarm_mode", 555,
                                (IabHelper.OnIabPurchaseFinishedListener)getActivity());
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        PeriodRepository.showError(getActivity(), getString(R.string.iab_generic_error), ex.getMessage());
                        com.crash.reporting.CrashReporter.report(ex);
                    }
                    return true;
                }
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }

        @Override
        public void onResume() {
            super.onResume();
            // "ads" defaults to true and a remove_ads purchase sets it false, so the entry is
            // disabled once ads are removed. onResume re-reads it after the purchase flow returns.
            adsPreference.setEnabled(getSharedPreferences().getBoolean("ads", true));
            // Enabled only while "alarm_mode_enabled" is false, so a bought unlock can't be bought
            // again from this page.
            unlockAlarmModePreference.setEnabled(!getSharedPreferences().getBoolean("alarm_mode_enabled", false));
        }

    }

    /**
     * Alarm-mode subscreen. Its title mirrors the on/off flag and its ringtone entry shows the
     * chosen ringtone's name.
     */
    public static class SubscreenAlarmModeFragment extends SettingsPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            updatePreferenceSummary(getSharedPreferences(), "alarm_ringtone");
            updatePreferenceSummary(getSharedPreferences(), "alarm_mode");
        }

        @Override
        public int getPreferencesXml() {
            return R.xml.pref_notifications_subscreen_alarm_mode;
        }

        public void updatePreferenceSummary(SharedPreferences sharedPreferences, String key) {
            switch(key) {
                case "alarm_mode":
                    // This switch changes its title rather than its summary. A missing value
                    // counts as off.
                    findPreference(key).setTitle(sharedPreferences.getBoolean(key, false) ?
                            R.string.settings_alarm_mode_on : R.string.settings_alarm_mode_off);
                    break;
                case "alarm_ringtone":
                    // With no saved ringtone, the device's current default alarm sound is used, as
                    // a string so it can be parsed like a stored value.
                    String ringUri = sharedPreferences.getString(key,
                            String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM)));
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringUri));
                    // getRingtone can return null for a URI it cannot resolve. The title then
                    // stays null and the summary is cleared instead of failing.
                    String ringTitle = ringtone == null ? null : ringtone.getTitle(getActivity());
                    Log.i("ringtone", "uri: " + ringUri + " title: " + ringTitle);
                    findPreference(key).
                            setSummary(ringTitle);
                    break;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePreferenceSummary(sharedPreferences, key);
        }
    }

    /**
     * Plain fragment that shows the FAQ page from a URL string resource, and replaces it with a
     * local error page if loading fails.
     */
    public static class FaqFragment extends Fragment {
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView wv = new WebView(getActivity());
            wv.setWebViewClient(new WebViewClient() {
                // Format template with %1$s as the heading and %2$s as the body. "%%" is escaped
                // for String.format, so "10%%" comes out as "10%".
                String htmlTemplate = "<html><body style=\"margin-left: 10%%; margin-right:10%%; margin-top: 5%%\"><h2 style=\"color:#E91E63\">%1$s</h2><p>%2$s</p></body></html>";
                // The request/error overload is called on Marshmallow and newer, and the older
                // int-code overload below on earlier releases. Both load the same error page.
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    loadErrorPage(view);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    loadErrorPage(view);
                }
                private void loadErrorPage(WebView view){
                    // Replaces the failed page with the template filled from the generic error
                    // title and FAQ error text, loaded as inline HTML.
                    view.loadData(String.format(htmlTemplate, getString(R.string.generic_error), getString(R.string.settings_faq_error)), "text/html", null);
                }
            });
            // The page comes from a string resource, so its address can change per locale without
            // code changes.
            wv.loadUrl(getString(R.string.settings_faq_url));
            return wv;
        }
    }
}
