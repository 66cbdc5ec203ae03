/*
 * Robolectric tests for AppReceiver, which inspect alarms through the shadow AlarmManager and
 * stored rows through queryNotifications. alarm finds the scheduled alarm of a notification id by
 * the "id" extra of its saved intent. fire sends that PendingIntent and idles the main looper so
 * onReceive runs. Most tests first populate a calendar starting tomorrow, which is what sets the
 * first alarms.
 */
package com.braleren.ringapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppReceiverTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** @return the alarm set for a notification id, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        // Returns the first match on the "id" extra alone, whatever the action or periodCount.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** @return {periodCount, millis} of each stored row of a notification id. */
    private List<long[]> stored(int id) {
        List<long[]> rows = new ArrayList<>();
        repository.openDatabase();
        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor cursor = repository.queryNotifications()) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("not_id")) == id) {
                    rows.add(new long[]{cursor.getInt(cursor.getColumnIndexOrThrow("periodCount")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("millis"))});
                }
            }
        } finally {
            repository.closeDatabase();
        }
        return rows;
    }

    private void startTomorrow() {
        Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, 1);
        populate(start, PeriodRepository.PopulateMode.ALL);
    }

    private void fire(int id) throws Exception {
        // Requires an alarm for the id: alarm returns null otherwise and this throws.
        alarm(id).operation.send();
        idle();
    }

    @Test
    public void scheduleAlarmsLeavesOneRowAndOneAlarmPerEnabledNotification() {
        // With this preference off, notification 22 is expected to get no row and no alarm.
        preferences.edit().putBoolean("removal_reminder", false).commit();
        startTomorrow();
        AppReceiver.scheduleAlarms(context, new GregorianCalendar());
        AppReceiver.scheduleAlarms(context, new GregorianCalendar());
        // Two calls still leave 4 alarms, one per enabled id, so scheduling again replaces rather
        // than adds.
        assertEquals(4, alarms().getScheduledAlarms().size());
        for (int id : new int[]{11, 12, 21, 31}) {
            assertEquals(1, stored(id).size());
            assertEquals(stored(id).get(0)[1], alarm(id).triggerAtTime);
        }
        assertTrue(stored(22).isEmpty());
        assertNull(alarm(22));
    }

    @Test
    public void firedAlarmShowsTheNotificationAndSchedulesTheNextPeriod() throws Exception {
        startTomorrow();
        long first = alarm(11).triggerAtTime;
        fire(11);
        Notification shown = shadowOf(notifications()).getNotification(11);
        assertEquals("Insert your ring today.", shadowOf(shown).getContentText());
        assertEquals(1, stored(11).size());
        // The stored row now belongs to period 2.
        assertEquals(2, stored(11).get(0)[0]);
        // The next alarm comes 28 days (2,419,200,000 ms) after the first; the one-hour tolerance
        // allows for a daylight-saving shift in between.
        assertEquals(first + 28 * 24 * 3600000L, alarm(11).triggerAtTime, 3600000L);
    }

    @Test
    public void postponeHidesTheNotificationAndBringsItBackLater() throws Exception {
        startTomorrow();
        fire(21);
        // The notification's first action is the postpone intent, so this delivers
        // ACTION_POSTPONE.
        shadowOf(notifications()).getNotification(21).actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(notifications()).getNotification(21));
        // Default postpone of 60 minutes; the 5 s tolerance covers the time since the broadcast
        // ran.
        long expected = System.currentTimeMillis() + 60 * 60000L;
        assertEquals(expected, alarm(21).triggerAtTime, 5000);
        // The postponed alarm keeps the periodCount, so the same notification text appears again.
        fire(21);
        assertEquals("Remove your ring today.",
                shadowOf(shadowOf(notifications()).getNotification(21)).getContentText());
    }

    @Test
    public void bootSetsTheStoredAlarmsAgain() {
        startTomorrow();
        for (int id : NotificationScheduler.notificationIds) {
            AppReceiver.cancelAlarm(context, id);
        }
        // Cancelling by id clears every alarm, whatever its periodCount.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        AppReceiver.getInstance().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot restores 5 alarms from the stored rows.
        assertEquals(5, alarms().getScheduledAlarms().size());
        assertEquals(stored(12).get(0)[1], alarm(12).triggerAtTime);
    }

    @Test
    public void alarmModeRingsTheChosenRingtone() throws Exception {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the ringtone URI with the shadow player so it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // A muted ringer with an audible alarm stream checks that the ringtone plays as an alarm.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so an empty list means nothing rang.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startTomorrow();

        // Alarm mode is off by default, so firing creates no player.
        fire(11);
        assertTrue(players.isEmpty());
        // With "alarm_i_r" false, notification 12 stays silent even with alarm mode on.
        preferences.edit().putBoolean("alarm_mode", true).putBoolean("alarm_i_r", false).commit();
        fire(12);
        assertTrue(players.isEmpty());
        fire(11);
        // With a chosen ringtone stored, the last player created must be playing.
        preferences.edit().putString("alarm_ringtone", ringtone.toString()).commit();
        fire(11);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void monthListKeepsTheWindowOfTheSettingsAndCarriesAnOldCalendarIntoIt() {
        // One previous month plus the default further months gives 7 stored months starting with
        // last month, for calendars started 5 and 14 months back alike.
        preferences.edit().putInt("previous_months", 1).commit();
        for (int back : new int[]{5, 14}) {
            Calendar start = new GregorianCalendar();
            start.add(Calendar.MONTH, -back);
            preferences.edit().putLong("primary_date_millis", start.getTimeInMillis()).commit();
            populate((Calendar) start.clone(), PeriodRepository.PopulateMode.ALL);
            AppReceiver.getInstance().onReceive(context, new Intent("com.braleren.ringapp.UPDATE_MONTH_LIST"));
            repository.openDatabase();
            try {
                List<YearMonth> months = repository.getDistinctMonths();
                assertEquals(7, months.size());
                Calendar first = new GregorianCalendar();
                first.add(Calendar.MONTH, -1);
                assertEquals(new YearMonth(first.get(Calendar.YEAR), first.get(Calendar.MONTH)), months.get(0));
            } finally {
                repository.closeDatabase();
            }
            // Example: back 5 gives 150 / 28 + 1 = 6 cycles, so the day 168 days after start must
            // have periodStyle 0 and periodCount 7; back 14 gives 16 cycles and 448 days.
            int cycles = back * 30 / 28 + 1;
            start.add(Calendar.DAY_OF_MONTH, cycles * 28);
            int[] insertion = day(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            assertEquals(0, insertion[0]);
            assertEquals(cycles + 1, insertion[1]);
        }
    }

    @Test
    public void interruptionDaysRefillTheCurrentPeriodWithTheNewPause() {
        Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, -3);
        Calendar day22 = (Calendar) start.clone();
        day22.add(Calendar.DAY_OF_MONTH, 21);
        populate((Calendar) start.clone(), PeriodRepository.PopulateMode.ALL);
        // With a pause of 0, refilling from the current period start marks both the start day and
        // day 22 (start + 21) with periodStyle 0.
        preferences.edit().putInt("pause", 0).commit();
        AppReceiver.getInstance().onReceive(context, new Intent("com.braleren.ringapp.UPDATE_INTERRUPTION_DAYS"));
        assertEquals(0, day(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))[0]);
        assertEquals(0, day(day22.get(Calendar.YEAR), day22.get(Calendar.MONTH), day22.get(Calendar.DAY_OF_MONTH))[0]);
    }
}
