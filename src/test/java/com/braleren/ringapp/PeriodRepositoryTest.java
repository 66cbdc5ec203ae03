/*
 * Checks how the period repository fills the stored calendar in each populate mode and how it
 * derives notification times from the stored days. Each test either calls populate with a start
 * date and a mode or leaves the store empty. It then reads back single days as two-int arrays or
 * counts the stored months. Between openDatabase and closeDatabase it queries the current period
 * count and notification times. Settings such as pause, further_months and primary_time are
 * written to the shared preferences before populate, because they change what it stores.
 */
package com.braleren.ringapp;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PeriodRepositoryTest extends AppTestBase {

    @Test
    public void allMarksTheDaysBeforeTheStartThenEachCycleOfAPauseOfSeven() {
        // With the default pause of seven, a cycle is 21 days plus 7. The start on 10 January
        // reads {0, 1}, its day 22 (10 + 21 = 31 January) reads {2, 1}, and the next period begins
        // on 31 + 7 = 7 February as {0, 2}.
        populate(new GregorianCalendar(2027, 0, 10), PeriodRepository.PopulateMode.ALL);
        // Days of the start month before the start are stored too, with -1 in the first slot and
        // period count 0.
        assertArrayEquals(new int[]{-1, 0}, day(2027, 0, 1));
        assertArrayEquals(new int[]{-1, 0}, day(2027, 0, 9));
        assertArrayEquals(new int[]{0, 1}, day(2027, 0, 10));
        assertArrayEquals(new int[]{1, 1}, day(2027, 0, 11));
        assertArrayEquals(new int[]{1, 1}, day(2027, 0, 30));
        assertArrayEquals(new int[]{2, 1}, day(2027, 0, 31));
        // 6 February, the last day of the pause, carries -1 again but keeps period count 1.
        assertArrayEquals(new int[]{-1, 1}, day(2027, 1, 6));
        assertArrayEquals(new int[]{0, 2}, day(2027, 1, 7));
        // 5 months ahead, the start month and 2 before: the whole months from January on
        assertEquals(8, months());
        // Period 9 starts 8 × 28 = 224 days after 10 January, on 22 August, so 31 August reads {1,
        // 9}. The first of September lies past the last stored month, and day() returns null.
        assertArrayEquals(new int[]{1, 9}, day(2027, 7, 31));
        assertNull(day(2027, 8, 1));
    }

    @Test
    public void pauseOfZeroStartsTheNextCycleOnDay22() {
        // commit() writes synchronously, so populate already sees the new pause.
        preferences.edit().putInt("pause", 0).commit();
        populate(new GregorianCalendar(2027, 0, 10), PeriodRepository.PopulateMode.ALL);
        assertArrayEquals(new int[]{1, 1}, day(2027, 0, 30));
        // With no pause, day 22 (10 + 21 = 31 January) already opens period 2.
        assertArrayEquals(new int[]{0, 2}, day(2027, 0, 31));
    }

    @Test
    public void futureKeepsTheDaysBeforeAndStartsANewPeriod() {
        populate(new GregorianCalendar(2027, 0, 10), PeriodRepository.PopulateMode.ALL);
        // FUTURE from 20 January leaves 19 January of the old cycle as it was and starts a new
        // period there. 20 January becomes period 2, and 20 + 21 = 10 February is its day 22.
        populate(new GregorianCalendar(2027, 0, 20), PeriodRepository.PopulateMode.FUTURE);
        assertArrayEquals(new int[]{1, 1}, day(2027, 0, 19));
        assertArrayEquals(new int[]{0, 2}, day(2027, 0, 20));
        assertArrayEquals(new int[]{2, 2}, day(2027, 1, 10));
        // A FUTURE start beyond the stored months adds no months, so the count stays 8.
        populate(new GregorianCalendar(2030, 0, 1), PeriodRepository.PopulateMode.FUTURE);
        assertEquals(8, months());
    }

    @Test
    public void noneGoesOnFromTheLatestDay() {
        populate(new GregorianCalendar(2027, 0, 10), PeriodRepository.PopulateMode.ALL);
        preferences.edit().putInt("further_months", 6).commit();
        // The date given here plays no part in the assertions. With further_months raised from 5
        // to 6, one more month, September, is appended and the 28-day cycle continues from the
        // stored days.
        populate(new GregorianCalendar(), PeriodRepository.PopulateMode.NONE);
        assertEquals(9, months());
        // the cycle goes on: period 9 started on 22 August
        assertArrayEquals(new int[]{1, 9}, day(2027, 8, 1));
        // 22 August + 28 days gives 19 September, the start of period 10.
        assertArrayEquals(new int[]{0, 10}, day(2027, 8, 19));
    }

    @Test
    public void notificationTimesFollowTheNextDayOfTheirStyle() {
        // Starting tomorrow keeps the insertion and removal times ahead of the real clock.
        Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, 1);
        preferences.edit().putString("primary_time", "9:30").commit();
        populate((Calendar) start.clone(), PeriodRepository.PopulateMode.ALL);
        Calendar insertion = (Calendar) start.clone();
        insertion.set(Calendar.HOUR_OF_DAY, 9);
        insertion.set(Calendar.MINUTE, 30);
        Calendar removal = (Calendar) insertion.clone();
        removal.add(Calendar.DAY_OF_MONTH, 21);
        Calendar purchase = (Calendar) insertion.clone();
        purchase.add(Calendar.DAY_OF_MONTH, -3);
        purchase.set(Calendar.HOUR_OF_DAY, 12);
        purchase.set(Calendar.MINUTE, 0);
        // One hour in milliseconds; ids 12 and 22 are expected two hours before ids 11 and 21.
        long hour = 3600000L;

        // The queries need the open database, and finally closes it even when an assertion fails.
        repository.openDatabase();
        try {
            int pc = repository.getCurrentPeriodCount();
            assertEquals(1, pc);
            // Times are compared within 60000 ms, one minute.
            assertEquals(insertion.getTimeInMillis(), repository.getNotificationTime(11, pc), 60000);
            assertEquals(insertion.getTimeInMillis() - 2 * hour, repository.getNotificationTime(12, pc), 60000);
            assertEquals(removal.getTimeInMillis(), repository.getNotificationTime(21, pc), 60000);
            assertEquals(removal.getTimeInMillis() - 2 * hour, repository.getNotificationTime(22, pc), 60000);
            // three days before the insertion is already past: the next period's
            purchase.add(Calendar.DAY_OF_MONTH, 28);
            // Tomorrow minus 3 days is two days ago at 12:00, so the time moves 28 days on to the
            // purchase day of the next period.
            assertEquals(purchase.getTimeInMillis(), repository.getNotificationTime(31, pc), 60000);
            // An unknown notification id gives -1.
            assertEquals(-1, repository.getNotificationTime(99, pc));
        } finally {
            repository.closeDatabase();
        }
    }

    @Test
    public void noStoredDaysGiveNoNotificationTime() {
        repository.openDatabase();
        try {
            // With nothing populated, both the period count and id 11 give -1, while id 21 gives
            // the distinct value -2.
            assertEquals(-1, repository.getCurrentPeriodCount());
            assertEquals(-1, repository.getNotificationTime(11, 1));
            assertEquals(-2, repository.getNotificationTime(21, 1));
        } finally {
            repository.closeDatabase();
        }
    }
}
