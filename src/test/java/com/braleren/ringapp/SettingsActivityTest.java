/*
 * Exercises each settings screen under Robolectric by opening its fragment directly, clicking
 * preferences through the path a tap takes, and answering the dialogs that open. Effects are
 * checked in several places: preference summaries and titles, the stored preferences, the calendar
 * filled by the period repository, alarms held by the shadow AlarmManager, and pages loaded into a
 * WebView. open() and click() are static and are used by PremiumTest too. Tests that change the
 * calendar call populate first, so there are stored days to change.
 */
package com.braleren.ringapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    /** Opens a settings screen as a click on its header does. */
    static <T extends Fragment> T open(Class<T> fragment) {
        // The two extras make the PreferenceActivity show only the named fragment, without its
        // header list.
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true), fragment);
    }

    static <T extends Fragment> T open(Intent intent, Class<T> fragment) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets pending fragment transactions finish; without it the fragment list can still
        // be empty.
        idle();
        // The first fragment of the requested class is returned; if none is found, the test fails
        // with an AssertionError naming the class.
        for (Fragment shown : activity.getFragmentManager().getFragments()) {
            if (fragment.isInstance(shown)) {
                return fragment.cast(shown);
            }
        }
        throw new AssertionError(fragment + " not shown");
    }

    /** Clicks a preference as the user does; then idles. */
    static Preference click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Reflection calls performClick with the fragment's PreferenceScreen, so the preference's
        // own click handling and listeners run.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
        idle();
        return preference;
    }

    private int alarms() {
        // Counts the alarms still registered with the shadow AlarmManager; after a cancel the
        // count drops, down to 0 in the master-switch test.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size();
    }

    private static NumberPicker picker() {
        // Looks inside the newest dialog, so it must be called after the click that opens the
        // picker.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
    }

    @Test
    public void calendarPickersChangeTheMonthsAndStayWithinTheirLimits() {
        populate(new GregorianCalendar(), PeriodRepository.PopulateMode.ALL);
        SettingsActivity.CalendarFragment calendar = open(SettingsActivity.CalendarFragment.class);
        // Five months ahead is the value before any change.
        assertEquals("5 months", calendar.findPreference("further_months").getSummary());
        click(calendar, "further_months");
        // The picker's maximum is 11, and setValue(50) is clamped to at most that.
        assertEquals(11, picker().getMaxValue());
        assertEquals(5, picker().getValue());
        picker().setValue(50);
        assertTrue(picker().getValue() <= 11);
        // Typing into the picker's focused text field before OK checks that a typed value is
        // taken, not only the wheel position.
        EditText typed = find(picker(), EditText.class);
        typed.requestFocus();
        typed.setText("11");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("11 months", calendar.findPreference("further_months").getSummary());
        // 11 months ahead plus the current month and 2 before gives 14 stored months.
        assertEquals(14, months());
        assertTrue(preferences.getBoolean("pager_setup", false));
    }

    @Test
    public void calendarDateAndPauseRefillTheCalendar() {
        Calendar start = new GregorianCalendar();
        // The new start is three days ago, and its day 22 is that date + 21 days.
        start.add(Calendar.DAY_OF_MONTH, -3);
        Calendar day22 = (Calendar) start.clone();
        day22.add(Calendar.DAY_OF_MONTH, 21);
        populate(new GregorianCalendar(), PeriodRepository.PopulateMode.ALL);
        SettingsActivity.CalendarFragment calendar = open(SettingsActivity.CalendarFragment.class);
        click(calendar, "primary_date_millis");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // OK refills the calendar from the chosen date, which then reads 0 in the first slot,
        // while its day 22 reads 2.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, day(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))[0]);
        assertEquals(2, day(day22.get(Calendar.YEAR), day22.get(Calendar.MONTH), day22.get(Calendar.DAY_OF_MONTH))[0]);

        click(calendar, "pause");
        // A pause of 0 makes day 22 the start of the next cycle, so it now reads 0.
        picker().setValue(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", calendar.findPreference("pause").getSummary());
        assertEquals(0, day(day22.get(Calendar.YEAR), day22.get(Calendar.MONTH), day22.get(Calendar.DAY_OF_MONTH))[0]);
    }

    @Test
    public void notificationSwitchesScheduleAndCancelThroughTheScheduler() {
        Calendar start = new GregorianCalendar();
        // A start tomorrow keeps the notification times ahead of the clock.
        start.add(Calendar.DAY_OF_MONTH, 1);
        populate(start, PeriodRepository.PopulateMode.ALL);
        SettingsActivity.NotificationsFragment notifications = open(SettingsActivity.NotificationsFragment.class);
        assertEquals("2 hours before", notifications.findPreference("insertion_reminder").getSummary());
        assertEquals("60 minutes", notifications.findPreference("postpone_minutes").getSummary());
        Preference alarmMode = click(notifications, "subscreen_alarm_mode");
        assertFalse(alarmMode.isEnabled());
        assertEquals("Premium feature", alarmMode.getSummary());

        click(notifications, "insertion_time");
        // The number of scheduled alarms moves with each click on insertion_time: 4 after the
        // first, 5 after the second.
        assertEquals(4, alarms());
        click(notifications, "insertion_time");
        assertEquals(5, alarms());
        click(notifications, "insertion_reminder");
        assertEquals("Switched off", notifications.findPreference("insertion_reminder").getSummary());
        // The master switch leaves no alarm scheduled and changes its own title.
        click(notifications, "notifications_master");
        assertEquals(0, alarms());
        assertEquals("Notifications off", notifications.findPreference("notifications_master").getTitle());
    }

    @Test
    public void alarmModeScreenShowsTheSwitchAndTheRingtone() {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the ringtone URI with the shadow MediaPlayer as media 1000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen is opened once before the ringtone preference is written and again after, and
        // only the second screen is checked.
        open(SettingsActivity.SubscreenAlarmModeFragment.class);
        preferences.edit().putString("alarm_ringtone", ringtone.toString()).commit();
        SettingsActivity.SubscreenAlarmModeFragment alarm = open(SettingsActivity.SubscreenAlarmModeFragment.class);
        assertEquals("7", alarm.findPreference("alarm_ringtone").getSummary());
        assertEquals("Alarm mode off", alarm.findPreference("alarm_mode").getTitle());
        click(alarm, "alarm_mode");
        assertEquals("Alarm mode on", alarm.findPreference("alarm_mode").getTitle());
        assertTrue(preferences.getBoolean("alarm_mode", false));
        // The ringtone picker offers no silent choice.
        assertFalse(((RingtonePreference) alarm.findPreference("alarm_ringtone")).getShowSilent());
        click(alarm, "alarm_i_r");
        // Clicking alarm_i_r leaves the scheduler's alarm for id 12 disabled.
        assertFalse(NotificationScheduler.getInstance(context).isAlarmEnabled(12));
    }

    private void enterPin(SettingsActivity.PrivacyFragment privacy, String pin, String repeat) {
        // The click opens the dialog with both entry fields; they are filled before OK submits
        // them.
        click(privacy, "pin");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        ((EditText) dialog.findViewById(R.id.pin_repeat)).setText(repeat);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void pinSwitchSetsAPinOnlyWhenBothEntriesMatch() {
        SettingsActivity.PrivacyFragment privacy = open(SettingsActivity.PrivacyFragment.class);
        // A mismatch and two empty entries are both rejected: nothing is stored and the switch
        // stays off.
        for (String[] wrong : new String[][]{{"12", "13"}, {"", ""}}) {
            enterPin(privacy, wrong[0], wrong[1]);
            assertNull(preferences.getString("change_pin", null));
            assertFalse(((SwitchPreference) privacy.findPreference("pin")).isChecked());
        }
        enterPin(privacy, "1234", "1234");
        assertEquals("1234", preferences.getString("change_pin", null));
        assertTrue(preferences.getBoolean("pin", false));
        // Clicking the switch again while it is on clears the stored pin.
        click(privacy, "pin");
        assertNull(preferences.getString("change_pin", null));
    }

    @Test
    public void faqLoadsItsPageAndShowsAnErrorPageWhenItCant() {
        WebView page = (WebView) open(SettingsActivity.FaqFragment.class).getView();
        assertEquals("https://www.example.com/ringapp/faq.html", shadowOf(page).getLastLoadedUrl());
        // Reporting error code -2 to the WebViewClient replaces the FAQ with an error page loaded
        // as data.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "");
        assertTrue(shadowOf(page).getLastLoadData().data.contains("The FAQ could not be loaded."));
    }

    @Test
    public void logMenuShowsTheLog() {
        populate(new GregorianCalendar(), PeriodRepository.PopulateMode.ALL);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Menu item 1 starts the log activity, and the populate call made above must appear in its
        // text.
        shadowOf(settings).clickMenuItem(1);
        Intent log = shadowOf(settings).getNextStartedActivity();
        View shown = Robolectric.buildActivity(com.braleren.ringapp.settings.LogActivity.class, log)
                .setup().get().findViewById(android.R.id.content);
        assertTrue(find(shown, TextView.class).getText().toString().contains("populating with mode: ALL"));
    }
}
