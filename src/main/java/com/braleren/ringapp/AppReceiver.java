/*
 * Receives the alarm, postpone, boot and two app-defined broadcasts, and builds the PendingIntents
 * that carry a notification id and a period count. setAlarm takes a packed id (periodCount * 100 +
 * id, from getAlarmId) and splits it back into the "id" and "periodCount" extras, which onReceive
 * reads again. A fired alarm shows the notification through NotificationScheduler, replaces its
 * stored row with one for the next period, and may ring a ringtone. The month-list and
 * interruption-day broadcasts change stored days in PeriodRepository, and every such use pairs
 * openDatabase with closeDatabase in a finally block.
 */
package com.braleren.ringapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Sets the alarms of the notifications and hears them, the postpone action, the device's
 * boot and the local broadcasts of the calendar settings.
 */
public class AppReceiver extends BroadcastReceiver {
    /**
     * onReceive switches on these actions, and the alarm and postpone PendingIntents are told
     * apart by them even when they share a notification id.
     */
    static final String ACTION_ALARM = "com.braleren.ringapp.ALARM";
    static final String ACTION_POSTPONE = "com.braleren.ringapp.POSTPONE";

    /**
     * Created on first call to getInstance; AppTestBase clears this field by name through
     * reflection, so renaming it breaks the tests.
     */
    private static AppReceiver instance;

    public static AppReceiver getInstance() {
        if (instance == null) {
            instance = new AppReceiver();
        }
        return instance;
    }

    /**
     * The request code of a PendingIntent is the notification id, so that a notification has
     * one alarm at a time and {@link #cancelAlarm(Context, int)} reaches it by id alone.
     */
    private static PendingIntent getIntent(Context context, String action, int id, int periodCount) {
        Intent intent = new Intent(context, AppReceiver.class).setAction(action)
                .putExtra("id", id).putExtra("periodCount", periodCount);
        // PendingIntent matching ignores extras, so with FLAG_UPDATE_CURRENT a second call with
        // the same action and id reuses the existing PendingIntent and only swaps its extras.
        // Setting an alarm again for an id therefore replaces the earlier one rather than adding
        // another.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPostponeIntent(Context context, int id, int periodCount) {
        return getIntent(context, ACTION_POSTPONE, id, periodCount);
    }

    /**
     * @return an alarm id that holds both the notification id (below 100) and the periodCount.
     */
    public static int getAlarmId(Context context, int id, int periodCount) {
        // Example: id 11 with periodCount 3 gives 311, and setAlarm splits it back as 311 % 100 =
        // 11 and 311 / 100 = 3. This only round-trips when id is between 0 and 99.
        return periodCount * 100 + id;
    }

    /**
     * RTC_WAKEUP with setExact fires at the given wall-clock millis and wakes the device.
     */
    public static void setAlarm(Context context, int alarmId, long millis) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(
                AlarmManager.RTC_WAKEUP, millis,
                getIntent(context, ACTION_ALARM, alarmId % 100, alarmId / 100));
    }

    /**
     * The periodCount of 0 does not matter: the match is on action and request code, so this
     * reaches the alarm of the id whatever period it was set for.
     */
    public static void cancelAlarm(Context context, int id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
                getIntent(context, ACTION_ALARM, id, 0));
    }

    /**
     * clearAll runs before scheduleEnabled so that repeated calls do not pile up rows; the tests
     * call this twice and still expect one row and one alarm per enabled notification.
     */
    public static void scheduleAlarms(Context context, GregorianCalendar startDate) {
        NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
        scheduler.clearAll();
        scheduler.scheduleEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both extras default to 0 and are only meaningful for the alarm and postpone actions.
        int id = intent.getIntExtra("id", 0);
        int periodCount = intent.getIntExtra("periodCount", 0);
        // The intent must carry an action, since a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction()) {
            case ACTION_ALARM:
                // Show first, then drop the stored row, then store the next period. For example,
                // an alarm for period 1 leaves a single row for period 2, about 28 days later in
                // the tests.
                scheduler.showNotification(id, periodCount);
                scheduler.removeNotification(id, false);
                scheduler.scheduleNotificationWithPeriod(id, periodCount + 1);
                // Rings only when the global alarm mode is on and this notification's own alarm is
                // enabled.
                if (preferences.getBoolean("alarm_mode", false) && scheduler.isAlarmEnabled(id)) {
                    // Without a stored choice, the device's default alarm sound is used.
                    String ringtone = preferences.getString("alarm_ringtone", null);
                    Ringtone alarm = RingtoneManager.getRingtone(context, ringtone == null
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            : Uri.parse(ringtone));
                    // The ringtone can come back null when the URI cannot be resolved, in which
                    // case nothing rings.
                    if (alarm != null) {
                        // USAGE_ALARM plays on the alarm stream, so it follows the alarm volume
                        // rather than the ringer volume.
                        alarm.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM).build());
                        alarm.play();
                    }
                }
                break;
            case ACTION_POSTPONE:
                // The shown notification is removed and re-registered with the same periodCount,
                // so the same reminder comes back later. The 60000L keeps the product a long: with
                // the default of 60 minutes the delay is 3,600,000 ms.
                scheduler.cancelNotification(id);
                scheduler.registerNotification(id, periodCount, System.currentTimeMillis()
                        + preferences.getInt("postpone_minutes", 60) * 60000L);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // Scheduled alarms do not survive a reboot, so they are set again from the stored
                // rows.
                scheduler.rescheduleAll();
                break;
            case "com.braleren.ringapp.UPDATE_MONTH_LIST":
                updateMonthList(context, preferences.getInt("previous_months", 2));
                break;
            case "com.braleren.ringapp.UPDATE_INTERRUPTION_DAYS":
                PeriodRepository repository = PeriodRepository.getInstance(context);
                // When findPeriodStart returns null, nothing is repopulated; the database is
                // closed either way.
                try {
                    repository.openDatabase();
                    int[] start = repository.findPeriodStart();
                    if (start != null) {
                        repository.populate(start[0], start[1], start[2],
                                PeriodRepository.PopulateMode.FUTURE);
                    }
                } finally {
                    repository.closeDatabase();
                }
                break;
        }
    }

    /**
     * Drops the stored months older than previousMonths before this month, then adds the
     * months that the settings ask for. A calendar that ends before that window goes on from
     * its latest day until the window is covered.
     */
    private static void updateMonthList(Context context, int previousMonths) {
        // Months are counted as year * 12 + zero-based Calendar.MONTH. Example: in month 2 of year
        // Y with previousMonths 2, first is month 0 of Y, so firstMonth = 12Y; with the default
        // further_months of 5, lastMonth = 12Y + 7.
        Calendar first = new GregorianCalendar();
        first.add(Calendar.MONTH, -previousMonths);
        int firstMonth = first.get(Calendar.YEAR) * 12 + first.get(Calendar.MONTH);
        int lastMonth = firstMonth + previousMonths + PreferenceManager
                .getDefaultSharedPreferences(context).getInt("further_months", 5);
        PeriodRepository repository = PeriodRepository.getInstance(context);
        try {
            repository.openDatabase();
            // With an empty repository there is no latest entry to read, so the month list is left
            // alone.
            if (repository.hasEntries()) {
                int latest = month(repository.getLatestEntry());
                int before;
                // Each pass drops old months and extends the calendar from today. The loop stops
                // once a pass adds no newer month (latest > before fails), which prevents endless
                // looping, or once the latest month reaches lastMonth.
                do {
                    // The bound is capped at the latest month, so a calendar that ends before the
                    // window keeps at least its last month instead of being emptied.
                    dropMonthsBefore(repository, Math.min(firstMonth, latest));
                    repository.populate(new GregorianCalendar(), PeriodRepository.PopulateMode.NONE);
                    before = latest;
                    latest = month(repository.getLatestEntry());
                } while (latest > before && latest < lastMonth);
                // Drops again with the final latest month, so months kept by the cap during the
                // loop go once the calendar reaches the window.
                dropMonthsBefore(repository, Math.min(firstMonth, latest));
            }
        } finally {
            repository.closeDatabase();
        }
    }

    /**
     * Must use the same year * 12 + month basis as the Calendar values it is compared with.
     */
    private static int month(DayEntry entry) {
        return entry.getYear() * 12 + entry.getMonth();
    }

    /** Drops the stored months before the given one (year * 12 + month). */
    private static void dropMonthsBefore(PeriodRepository repository, int firstMonth) {
        DayEntry entry = repository.getEarliestEntry();
        // Callers pass a bound no later than the latest stored month, so at least that month
        // remains and getEarliestEntry keeps returning an entry.
        while (month(entry) < firstMonth) {
            repository.deleteMonth(entry.getYear(), entry.getMonth());
            entry = repository.getEarliestEntry();
        }
    }
}
