package com.braleren.ringapp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedules and shows notifications.
 */
public class NotificationScheduler {

    // default IDs for notifications.
    public static final int INSERTION = 11;
    /**
     * Each ID is both the status bar notification id and the key for stored notifications and
     * alarms.
     */
    public static final int INSERTION_REMINDER = 12;
    public static final int REMOVAL = 21;
    public static final int REMOVAL_REMINDER = 22;
    public static final int PURCHASE_REMINDER = 31;

    // keep an array with the notification IDs for convenience
    public static final int[] notificationIds =
            new int[]{INSERTION, INSERTION_REMINDER, REMOVAL, REMOVAL_REMINDER, PURCHASE_REMINDER};

    /**
     * Only the application context is stored, so this static field never holds an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static NotificationScheduler instance;

    /**
     * The first caller creates the instance. Context arguments on later calls are ignored.
     */
    public static NotificationScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationScheduler(context.getApplicationContext());
        }
        return instance;
    }

    private final Logger logger;

    private final PeriodRepository database;
    private final NotificationManagerCompat notificationManager;

    private Context appContext;

    private NotificationScheduler(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        appContext = context;
        database = PeriodRepository.getInstance(appContext);
        logger = AppLogger.getLogger(appContext.getFilesDir().getAbsolutePath());
    }

    // NOTIFICATIONS

    /**
     * Show a notification.
     *
     * @param id          the id to associate with the notification.
     * @param periodCount the periodCount of the notification.
     */
    public void showNotification(int id, int periodCount) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to 60 minutes. Here the value only fills the action label; the postpone intent
        // gets just the id and periodCount.
        int minutes = preferences.getInt("postpone_minutes", 60);

        NotificationCompat.Action action =
                new NotificationCompat.Action(R.drawable.ic_update_24dp,
                        appContext.getString(R.string.notification_action_postpone, minutes),
                        AppReceiver.getPostponeIntent(appContext, id, periodCount));

        // All notifications share request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // content intent that opens MainActivity.
        builder.setSmallIcon(R.drawable.ic_sys_logo_24dp)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(appContext.getText(R.string.notification_title))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(appContext, 0, new Intent(appContext,
                                MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(action)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        // Category and lockscreen visibility are only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            // lockscreen visibility depends on the user's preference
            if (preferences.getBoolean("visibility", true)) {
                // The "visibility" preference defaults to true, which selects private, so content
                // is hidden on a secure lockscreen.
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            } else {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
        }

        builder.setContentText(getNotificationText(appContext, id, preferences));

        // Posting with the same id replaces a shown notification of that type.
        notificationManager.notify(id, builder.build());
    }

    /**
     * Return a localized string corresponding to the given notification id.
     *
     * @param id          a valid notification id.
     * @param preferences a SharedPreferences object containing primary settings
     *                    (used to inject time in {@link #INSERTION_REMINDER} and {@link #REMOVAL_REMINDER}).
     * @return a string that can be displayed in the notification.
     */
    public static String getNotificationText(Context context, int id, SharedPreferences preferences) {
        String text;
        switch (id) {
            case INSERTION:
                text = context.getString(R.string.notification_insertion);
                break;
            case REMOVAL:
                text = context.getString(R.string.notification_removal);
                break;
            case INSERTION_REMINDER: {
                // Both reminders show primary_time, falling back to 12:00. Their strings need one
                // format placeholder for it.
                String time = SettingsActivity.formatTime(context, preferences,
                        "primary_time",
                        "12:00");
                text = String.format(context.getString(R.string.notification_insertion_reminder),
                        time);
                break;
            }
            case REMOVAL_REMINDER: {
                String time = SettingsActivity.formatTime(context, preferences,
                        "primary_time",
                        "12:00");
                text = String.format(context.getString(R.string.notification_removal_reminder),
                        time);
                break;
            }
            case PURCHASE_REMINDER:
                text = context.getString(R.string.notification_purchase);
                break;
            default:
                // Unknown ids return the literal "default" instead of throwing, unlike
                // isAlarmEnabled.
                text = "default";
        }
        return text;
    }

    /**
     * Cancel the notification in the status bar.
     *
     * @param id the id associated with the notification.
     */
    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Schedule one of the predefined notifications.
     *
     * @param id the notification id.
     */
    public void scheduleNotification(int id) {
        // -2 for both values means the current period count and a time computed from the stored
        // data.
        registerNotification(id, -2, -2L);
    }

    /**
     * Similar to {@link #scheduleNotification(int)}, but allows to specify the periodCount
     * number.
     *
     * @param id       the notification id.
     * @param atPeriod the periodCount the notification belongs to.
     */
    public void scheduleNotificationWithPeriod(int id, int atPeriod) {
        registerNotification(id, atPeriod, -2L);
    }

    /**
     * Register a notification of the specified id and set its alarm.
     * Pass -2 as periodCount to use the current one and -2 as millis to compute
     * the time from the stored data.
     *
     * @param id      the id of the notification.
     * @param pc      the periodCount the notification belongs to (used if we need to compute millis).
     * @param millis  millis of when to execute the Receiver.
     */
    public void registerNotification(int id, int pc, long millis) {
        // Example: id 11 with -2 and -2 takes the current period count and the stored time for id
        // 11 in that period. A positive time with a period other than -1 is stored and armed. -1
        // is treated as a database error, -2 only logs a warning, and any other value does
        // nothing.
        try {
            // Opened inside try so the finally closes it on every path, including the exception
            // thrown below.
            database.openDatabase();
            // handle defaults
            if (pc == -2)
                pc = database.getCurrentPeriodCount();
            // handle special cases
            if (millis == -2L) {
                millis = database.getNotificationTime(id, pc);
            }

            // if millis == -2 we should not launch an alarm in any case.
            if (millis > 0L && pc != -1) {
                database.insertNotification(id, pc, millis);
                // {2, date} makes MessageFormat show millis as a date.
                logger.log(Level.INFO, "registered notification with ID: {0}, periodCount: {1}, date: {2, date}.",
                        new Object[]{id, pc, millis});
                // The alarm id is derived from both the notification id and the period count.
                AppReceiver.setAlarm(
                        appContext,
                        AppReceiver.getAlarmId(appContext, id, pc),
                        millis);
            } else if (millis == -1L) {
                // Thrown on purpose so the catch below reports a -1 time the same way as a
                // database failure.
                throw new SQLiteException("millis = " + millis + "; periodCount = " + pc + "; id: "
                        + id);
            } else if (millis == -2L) {
                logger.log(Level.WARNING, "notification ignored with ID: {0}, periodCount: {1}, date: {2, date}.",
                        new Object[]{id, pc, millis});
            }
        } catch (SQLiteException e) {
            // db or corrupted notification info
            e.printStackTrace();

            PeriodRepository.showError(appContext, appContext.getString(R.string.generic_sql_error_text));
            com.crash.reporting.CrashReporter.report(e);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Remove the stored notification with the given id.
     * <p>
     * Note that this method doesn't delete the notification from the bar.
     *
     * @param id        the notification id.
     * @param setNotify set to true to also cancel the alarm of the notification.
     */
    public void removeNotification(int id, boolean setNotify) {
        try {
            database.openDatabase();
            // With setNotify false, any pending alarm for this id stays set.
            database.deleteNotification(id);
            if (setNotify)
                AppReceiver.cancelAlarm(appContext, id);
        } catch (SQLiteException e) {
            // db or corrupted notification info
            e.printStackTrace();
            PeriodRepository.showError(appContext, appContext.getString(R.string.generic_sql_error_text));
            com.crash.reporting.CrashReporter.report(e);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Remove all scheduled notifications, deleting them from the storage and canceling the
     * appropriate alarms.
     */
    public void clearAll() {
        try {
            database.openDatabase();
            database.clearNotifications();
            // Alarms are cancelled by the bare IDs from notificationIds.
            for (int id : notificationIds) {
                AppReceiver.cancelAlarm(appContext, id);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            PeriodRepository.showError(appContext, appContext.getString(R.string.generic_sql_error_text));
            com.crash.reporting.CrashReporter.report(e);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Schedules only the types the user left enabled, each for the current period with its time
     * taken from the database.
     */
    public void scheduleEnabled() {
        for (int id : notificationIds) {
            if (isNotificationEnabled(id))
                scheduleNotification(id);
        }
    }

    /**
     * Re-arms every stored notification. Each row's not_id and periodCount rebuild the alarm id,
     * and its millis is reused without recomputing.
     */
    public void rescheduleAll() {
        Cursor c = null;
        try {
            database.openDatabase();
            c = database.queryNotifications();
            int alarmId;
            int id;
            long millis;
            while (c.moveToNext()) {
                id = c.getInt(c.getColumnIndexOrThrow("not_id"));
                alarmId = AppReceiver.getAlarmId(
                        appContext, id,
                        c.getInt(c.getColumnIndexOrThrow("periodCount"))
                );
                millis = c.getLong(c.getColumnIndexOrThrow("millis"));
                AppReceiver.setAlarm(appContext, alarmId, millis);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            PeriodRepository.showError(appContext, appContext.getString(R.string.generic_sql_error_text));
            com.crash.reporting.CrashReporter.report(e);
        } finally {
            // The cursor is closed before the database, and only if the query returned one.
            if (c != null) {
                c.close();
            }
            database.closeDatabase();
        }
    }

    // OTHER UTILS

    /**
     * Get the actual alarm mode from the SharedPreferences used by the system.
     *
     * @param id the id of the notification. The default ones are: {@link #INSERTION},
     *           {@link #INSERTION_REMINDER}, {@link #REMOVAL}, {@link #REMOVAL_REMINDER}
     *           and {@link #PURCHASE_REMINDER}.
     * @return a boolean indicating if the alarm should be reproduced or not
     * @throws IllegalArgumentException if id <code>isn't</code> recognized
     */
    public boolean isAlarmEnabled(int id) {
        // Each type has its own key. A missing key counts as true, so alarms stay on until the
        // user turns them off.
        String key;
        switch (id) {
            case INSERTION:
                key = "alarm_i";
                break;
            case INSERTION_REMINDER:
                key = "alarm_i_r";
                break;
            case REMOVAL:
                key = "alarm_r";
                break;
            case REMOVAL_REMINDER:
                key = "alarm_r_r";
                break;
            case PURCHASE_REMINDER:
                key = "alarm_p_r";
                break;
            default:
                throw new IllegalArgumentException(id + " is not a notification id.");
        }
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean(key, true);
    }

    /**
     * Get if the notification is enabled from the preferences (the user may have
     * disabled it from the settings).
     *
     * @param id the id of the notification.
     * @return true if the user didn't set to disable the notification.
     */
    public boolean isNotificationEnabled(int id) {
        // Missing keys count as true, so notifications are enabled until the user disables them.
        String key;

        switch (id) {
            case INSERTION:
                key = "insertion_time";
                break;
            case INSERTION_REMINDER:
                key = "insertion_reminder";
                break;
            case REMOVAL:
                key = "removal_time";
                break;
            case REMOVAL_REMINDER:
                key = "removal_reminder";
                break;
            case PURCHASE_REMINDER:
                key = "purchase_reminder";
                break;
            default:
                throw new IllegalArgumentException("id is not a notification id.");
        }

        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(key, true);
    }
}
