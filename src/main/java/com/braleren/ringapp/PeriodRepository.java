/*
 * Stores and queries a day-by-day cycle schedule and notification records in SQLite through one
 * shared repository instance. populate fills the content table with one row per day over a window
 * of months, giving each day its number within the cycle, a running cycle count and a style. The
 * month grid and the notification times are then read back from those rows. Every query uses the
 * database field, so callers bracket their work with openDatabase and closeDatabase, which
 * reference-count the connection. A notification time is found by taking the first day with a
 * given style in a cycle and shifting it by stored preferences.
 */
package com.braleren.ringapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides an interface to work with data that is stored in the application's database.<br>
 * Most notably it provides
 * {@link PeriodRepository#populate(int, int, int, PeriodRepository.PopulateMode)} and
 * {@link PeriodRepository#populate(Calendar, PeriodRepository.PopulateMode)} methods
 * which make it possible to populate the table with data.
 */
class PeriodRepository {
    private final DatabaseHelper helper;
    private SQLiteDatabase database;
    private SharedPreferences preferences;
    private Context context;
    /**
     * Counts the callers currently between openDatabase and closeDatabase. The connection is
     * closed only when this count drops back to zero.
     */
    private int openCount;
    /**
     * getInstance stores only the application context here.
     */
    @SuppressLint("StaticFieldLeak") private static PeriodRepository instance;

    /**
     * An enum that is used to determine how data population should be performed.
     */
    enum PopulateMode {
        /** Keeps the existing data and continues populating from the day after the latest entry. */
        NONE,
        /** Keeps the data before the start date and replaces everything from the start date on. */
        FUTURE,
        /** Deletes all the old data, fills the days of the start month before the start date and populates from the start date. */
        ALL
    }

    public static PeriodRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PeriodRepository(context.getApplicationContext());
        }
        return instance;
    }

    private PeriodRepository(Context context) {
        this.helper = DatabaseHelper.getInstance(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * For example, two overlapping users raise the count to 1 and then 2. The first close leaves
     * the count at 1 with the connection open, and the second brings it to 0 and closes it.
     */
    synchronized SQLiteDatabase openDatabase() {
        // This method is here so that if there are concurrent operations
        // the database doesn't shut down in the middle of them.
        openCount += 1;
        // A connection is requested from the helper on the first open, or when none has been
        // obtained yet.
        if (database == null || openCount == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    synchronized void closeDatabase() {
        openCount -= 1;
        if (database != null && openCount == 0) {
            database.close();
        }
    }

    /**
     * Returns one row of content with no ordering, which is enough to tell whether the table is
     * empty.
     */
    Cursor queryFirstEntry() {
        return database.query("content", null, null, null, null, null, null ,"1");
    }

    boolean hasEntries() {
        Cursor cursor = queryFirstEntry();
        boolean hasEntries = cursor.moveToNext();
        cursor.close();
        return hasEntries;
    }

    /**
     * Grouping by month and year yields one row for each distinct pair. populate's NONE mode uses
     * the size of this list as the number of months already stored.
     */
    ArrayList<YearMonth> getDistinctMonths() {
        Cursor cursor = database.query("content",
                new String[]{"year", "month"},
                null, null, "month, year", null, "year");

        ArrayList<YearMonth> distinctMonths = new ArrayList<>();

        while (cursor.moveToNext()) {
            YearMonth month = new YearMonth();
            month.setMonth(cursor.getInt(cursor.getColumnIndexOrThrow("month")));
            month.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));
            distinctMonths.add(month);
        }

        cursor.close();
        return distinctMonths;
    }

    DayEntry getEarliestEntry() {
        return queryEntry(true);
    }

    DayEntry getLatestEntry() {
        return queryEntry(false);
    }

    /**
     * @param first should attempt to query the earliest entry (as opposed to the latest one)
     * @return data of the matching entry
     */
    private DayEntry queryEntry(boolean first) {
        // For the latest entry, rows are sorted by year, month and day, all descending. When first
        // is set, no ORDER BY is given, so the row is whichever one SQLite returns first. If the
        // table is empty, the DayEntry is returned without any of its setters having been called.
        String orderClause = "year desc, month desc, day desc";
        if (first) {
            orderClause = null;
        }
        Cursor cursor = database.query("content", null, null, null, null, null, orderClause, "1");
        DayEntry data = new DayEntry();
        if (cursor.moveToNext()) {
            data.setDay(cursor.getInt(cursor.getColumnIndexOrThrow("day")));
            data.setMonth(cursor.getInt(cursor.getColumnIndexOrThrow("month")));
            data.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));
            data.setPeriodCount(cursor.getInt(cursor.getColumnIndexOrThrow("periodCount")));
            data.setPeriodNumber(cursor.getInt(cursor.getColumnIndexOrThrow("periodNumber")));
            data.setPeriodStyle(cursor.getInt(cursor.getColumnIndexOrThrow("periodStyle")));
        }

        cursor.close();
        return data;
    }

    /**
     * @return year, month and day of the first day of the current period or
     * <code>null</code> if no period start was found.
     */
    int[] findPeriodStart() {
        // Period starts are the rows with style 0. The cycle count comes from
        // getCurrentPeriodCount, and its -1 matches none of the counts populate writes (0 and up),
        // so in that case null is returned.
        String where = "periodStyle = 0 AND periodCount = ?";
        String[] whereArgs = {String.valueOf(getCurrentPeriodCount())};
        Cursor c = database.query("content", new String[] {"year", "month", "day"}, where, whereArgs, null, null, null, "1");
        int[] period = null;
        if (c.moveToNext()) {
            // Values follow the projection order: year, then month as a 0-based Calendar index,
            // then day.
            period = new int[]{c.getInt(0), c.getInt(1), c.getInt(2)};
        }
        c.close();
        return period;
    }

    void deleteMonth(int year, int month) {
        String monthStr = String.valueOf(month);
        String yearStr = String.valueOf(year);
        // Expects a 0-based Calendar month, matching how populate stores it.
        database.delete("content", " year = ? AND month = ?", new String[] {yearStr, monthStr});
    }

    Cursor queryMonth(int year, int month) {
        String monthStr = String.valueOf(month);
        String yearStr = String.valueOf(year);
        return database.query("content", null, "year = ? AND month = ?", new String[]{yearStr, monthStr}, null, null, null);
    }

    /**
     * @param year year of the start date.
     * @param month month of the start date.
     * @param day day of the start date.
     * @param replace variant of how existing data should be handled.
     */
    public void populate(int year, int month, int day, PopulateMode replace) {
        // month is a 0-based Calendar month here as well.
        Calendar date = new GregorianCalendar(year, month, day);
        populate(date, replace);
    }

    /**
     * Populates the table starting from the given date.
     * Existing data is handled according to the given mode.
     */
    public void populate(Calendar startDate, PopulateMode startMode) {
        Logger logger = AppLogger.getLogger(context.getFilesDir().getAbsolutePath());

        // All writes below happen in one transaction. It is committed only after the fill loop,
        // and the early return ends it without marking it successful, which rolls back any deletes
        // and head days from the mode switch.
        database.beginTransaction();
        int writtenCount = 0;
        int monthsKept = 0;
        // periodStart is the day number within the current cycle, starting at 1. periodCount
        // numbers the cycles.
        int periodStart = 1;
        int periodCount = 1;
        boolean resetSchedule = false;
        logger.info("populating with mode: " + startMode.name());
        // The millis parameter is rendered as a date by the formatter's formatMessage.
        logger.log(Level.INFO, "start date: {0, date}", startDate.getTimeInMillis());
        switch (startMode) {
            // ALL clears the table and writes filler rows for the start month's days before the
            // start date, with style -1 and cycle count 0, so the month displays complete. A start
            // on the 5th writes days 1 to 4, and that partly filled month counts as the one kept
            // month.
            case ALL:
                resetSchedule = true;
                database.delete("content", null, null);

                for (int i = 1; i < startDate.get(Calendar.DAY_OF_MONTH); i++) {
                    ContentValues values = new ContentValues();
                    values.put("day", i);
                    values.put("month", startDate.get(Calendar.MONTH));
                    values.put("year", startDate.get(Calendar.YEAR));
                    values.put("periodNumber", 0);
                    values.put("periodStyle", -1);
                    values.put("periodCount", 0);
                    database.insert("content", null, values);
                    writtenCount++;
                }

                monthsKept = 1;
                logger.info(writtenCount + " head days written");
                break;
            // FUTURE numbers the new cycles one past the cycle the start day already belongs to.
            // If no row exists for that day, the count stays at 1.
            case FUTURE:
                resetSchedule = true;
                String[] selectionArgs = new String[]{String.valueOf(startDate.get(Calendar.YEAR)),
                        String.valueOf(startDate.get(Calendar.MONTH)),
                        String.valueOf(startDate.get(Calendar.DAY_OF_MONTH))};
                Cursor cursor = database.query("content", new String[]{"periodCount"},
                        "year = ? and month = ? and day = ?", selectionArgs, null, null, null, "1");
                if (cursor.moveToFirst()) {
                    periodCount = cursor.getInt(0) + 1;
                }
                cursor.close();

                // Stored months start at 0 but SQLite date() needs months starting at 1, so the
                // argument gets +1 here while the column gets month+1 in SQL. Padding works as
                // SUBSTR('00' || 5, -2, 2) giving '05', so a stored month 2 and day 5 become
                // '-03-05'.
                selectionArgs = new String[]{String.valueOf(startDate.get(Calendar.YEAR)),
                        String.valueOf(startDate.get(Calendar.MONTH) + 1),
                        String.valueOf(startDate.get(Calendar.DAY_OF_MONTH))};
                String having = "date(year || '-' || SUBSTR('00' || CAST(month+1 AS TEXT), -2, 2) || '-' || SUBSTR('00' || day, -2, 2)) <=" +
                        "date(? || '-' || SUBSTR('00' || ?, -2, 2) || '-' || SUBSTR('00' || ?, -2, 2))";
                // Counts the year-month groups that have a day on or before the start date. These
                // months are treated as kept.
                cursor = database.query("content", new String[]{"month"}, having, selectionArgs, "year, month", null, null);
                monthsKept = cursor.getCount();
                cursor.close();

                having = "date(year || '-' || SUBSTR('00' || CAST(month+1 AS TEXT), -2, 2) || '-' || SUBSTR('00' || day, -2, 2)) >=" +
                        "date(? || '-' || SUBSTR('00' || ?, -2, 2) || '-' || SUBSTR('00' || ?, -2, 2))";
                // Deletes the start day and every later day. Earlier days of the start month
                // remain.
                database.delete("content", having, selectionArgs);
                break;
            // NONE resumes on the day after the latest stored row, carrying over its cycle count
            // and the next day number. It counts every stored month as kept and does not reset the
            // notification schedule.
            case NONE:
                DayEntry entry = getLatestEntry();
                startDate.set(Calendar.YEAR, entry.getYear());
                startDate.set(Calendar.MONTH, entry.getMonth());
                startDate.set(Calendar.DAY_OF_MONTH, entry.getDay());
                periodCount = entry.getPeriodCount();
                periodStart = entry.getPeriodNumber() + 1;
                monthsKept = getDistinctMonths().size();
                startDate.add(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }

        int totalMonths = getTotalMonths();
        logger.info("total number of months: " + totalMonths);
        logger.info("months kept: " + monthsKept);
        // For example, 7 total months with 1 kept leaves 6 months to write. A result of zero or
        // less leaves nothing to do.
        int monthsToWrite = totalMonths - monthsKept;

        if (monthsToWrite <= 0) {
            database.endTransaction();
            return;
        }

        // The end point is the first month that is not written. In ALL mode, a start month index
        // of 2 with six months to write gives an end of 2 + 6 + 1 = 9, so months 2 through 8 are
        // filled: seven months in all, including the kept start month. GregorianCalendar carries
        // month overflow into the year.
        GregorianCalendar endDate = (GregorianCalendar) startDate.clone();
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.MONTH, monthsToWrite + (startMode.equals(PopulateMode.NONE) ? 0 : 1));
        int endMonth = endDate.get(Calendar.MONTH);

        int endYear =  endDate.get(Calendar.YEAR);
        YearMonth endYearMonth = new YearMonth(endYear, endMonth);

        YearMonth yearMonth = new YearMonth();

        // period styles by day number within a cycle
        // 1             : 0 (period start)
        // 2 - 21        : 1
        // 22            : 2
        // 23 - pause+21 : -1
        // the cycle restarts once the day number reaches the configured pause + 22
        int lastBlueDay = preferences.getInt("pause", 7) + 22;

        // As a do-while, the loop writes at least one day once monthsToWrite is positive.
        do {
            ContentValues values = new ContentValues();
            values.put("day", startDate.get(Calendar.DAY_OF_MONTH));
            values.put("month", startDate.get(Calendar.MONTH));
            values.put("year", startDate.get(Calendar.YEAR));
            values.put("periodNumber", periodStart);
            values.put("periodCount", periodCount);

            if (periodStart < 22) {
                if (periodStart == 1) {
                    values.put("periodStyle", 0);
                } else {
                    values.put("periodStyle", 1);
                }
            } else {
                // With a pause of 0, lastBlueDay is 22, so day 22 restarts the cycle instead of
                // getting style 2.
                if (periodStart == 22 && periodStart < lastBlueDay) {
                    values.put("periodStyle", 2);
                } else if (periodStart > 22 && periodStart < lastBlueDay) {
                    values.put("periodStyle", -1);
                } else {
                    // Nothing is written for this day number and the date is not advanced, so the
                    // same date is retried as day 1 of the next cycle. In a do-while, continue
                    // goes to the condition, which compares the unchanged yearMonth.
                    periodStart = 1;
                    periodCount++;
                    continue;
                }
            }

            // The increment is safe here because values already holds this day's number.
            periodStart++;

            database.insert("content", null, values);
            writtenCount++;
            startDate.add(Calendar.DAY_OF_YEAR, 1);
            // yearMonth tracks the month of the next date to write. The loop stops once that date
            // reaches the end month.
            yearMonth.setMonth(startDate.get(Calendar.MONTH));
            yearMonth.setYear(startDate.get(Calendar.YEAR));
        } while (!yearMonth.equals(endYearMonth));

        database.setTransactionSuccessful();
        database.endTransaction();
        logger.info(writtenCount + " entries written.");
        // ALL and FUTURE replace days that notifications may point at, so those modes clear the
        // schedule and rebuild it from the new rows.
        if (resetSchedule) {
            NotificationScheduler scheduler = NotificationScheduler.getInstance(context);
            scheduler.clearAll();
            scheduler.scheduleEnabled();
        }
    }

    /**
     * @return total number of months to populate the table with
     * that is equal to <code>(further_months + 1) + min(months from primary_date to today, previous_months)</code>
     */
    public int getTotalMonths() {
        // Example with the defaults 5 and 2: a primary date one month back gives 5 + 1 + 1 = 7,
        // and four months back is capped to give 5 + 1 + 2 = 8. With no stored date, the default
        // of 0 millis lies far in the past, so the cap applies.
        int furtherMonths = preferences.getInt("further_months", 5);
        int previousMonths = preferences.getInt("previous_months", 2);
        Calendar primaryDate = new GregorianCalendar();
        primaryDate.setTimeInMillis(preferences.getLong("primary_date_millis", 0));

        int monthsElapsed = monthsBetween(primaryDate, new GregorianCalendar());

        if (monthsElapsed > previousMonths) {
            monthsElapsed = previousMonths;
        }

        return furtherMonths + 1 + monthsElapsed;
    }

    /**
     * @return number of months between two dates, or 0 if the second one is earlier
     */
    public static int monthsBetween(Calendar earlierDate, Calendar laterDate) {
        // Only the year and month fields are compared and days are ignored. Going from month index
        // 11 of one year to month 1 of the next gives 12 + (1 - 11) = 2.
        int yDiff = laterDate.get(Calendar.YEAR) - earlierDate.get(Calendar.YEAR);
        int mDiff = laterDate.get(Calendar.MONTH) - earlierDate.get(Calendar.MONTH);
        int months = yDiff * 12 + mDiff;
        if (months < 0) {
            months = 0;
        }
        return months;
    }

    public int getCurrentPeriodCount() {
        // In SQLite, date('now') is the current date in UTC.
        String date = "date('now')";
        String dateField = "date(year || '-' || SUBSTR('00' || CAST(month+1 AS TEXT), -2, 2) || '-' || SUBSTR('00' || day, -2, 2))";
        // A style above -1 keeps cycle days with styles 0, 1 and 2 and skips pause and filler
        // days. With no ORDER BY, the row returned is whichever match SQLite gives first.
        String where = dateField + " >= " + date + " AND periodStyle > -1";
        Cursor cursor = database.query("content", new String[]{"periodCount"}, where, null, null, null, null, "1");
        // Stays -1 when no such day exists from today onward.
        int periodCount = -1;
        if (cursor.moveToNext()) {
            periodCount = cursor.getInt(0);
        }
        cursor.close();
        return periodCount;
    }

    public Cursor queryNotifications() {
        return database.query("notifications", null, null, null, null, null, null);
    }

    public void clearNotifications() {
        database.delete("notifications", null, null);
    }

    public long getNotificationTime(int whichNotification, int currentPeriodCount) {
        // Insertion uses the cycle's start day (style 0) and removal uses its style-2 day.
        // Reminders shift those times back by the hours preference. The purchase reminder moves
        // back by whole days and then sets its own clock time. An unrecognised value returns -1.
        switch(whichNotification) {
            case NotificationScheduler.INSERTION:
                return computeNotificationTime(0, currentPeriodCount, -1, -1, -1, -1);
            case NotificationScheduler.INSERTION_REMINDER:
                return computeNotificationTime(0, currentPeriodCount, preferences.getInt("insertion_reminder_time", 2), -1, -1, -1);
            case NotificationScheduler.REMOVAL:
                return findNotificationTime(2, currentPeriodCount, -1, -1, -1, -1, true);
            case NotificationScheduler.REMOVAL_REMINDER:
                return findNotificationTime(2, currentPeriodCount, preferences.getInt("removal_reminder_time", 2), -1, -1, -1, true);
            case NotificationScheduler.PURCHASE_REMINDER:
                int daysBefore = preferences.getInt("purchase_reminder_days", 3);
                String whenToRemind = preferences.getString("purchase_reminder_time", "12:00");
                // The preference is parsed as "HH:mm", so "12:00" gives hour 12 and minute 0.
                int hour = Integer.parseInt(whenToRemind.split(":")[0]);
                int minute = Integer.parseInt(whenToRemind.split(":")[1]);
                return computeNotificationTime(0, currentPeriodCount, -1, daysBefore, hour, minute);
        }
        return -1;
    }

    /**
     * Runs the same search with future false, so a missing day gives -1 rather than -2.
     */
    private long computeNotificationTime(int periodStyle, int fromPeriodCount, int hoursBefore, int daysBefore, int withHoursOfDay, int withMinutes) {
        return findNotificationTime(periodStyle, fromPeriodCount, hoursBefore, daysBefore, withHoursOfDay, withMinutes, false);
    }

    /**
     * @return future date or -1/-2 (if no dates could be found)
     */
    private long findNotificationTime(int style, int periodCount, int hoursBefore, int daysBefore, int withHoursOfDay, int withMinutes, boolean future) {
        long time;
        // Each pass takes a matching day in cycle periodCount or later. If the resulting time has
        // already passed, the next cycle is tried, so the result is the first time not in the
        // past. For example, a 2-hour reminder for a start day at 12:00 that is already past moves
        // on to the next cycle's start day at 10:00.
        do {
            String styleStr = String.valueOf(style);
            String periodStr = String.valueOf(periodCount);

            Cursor cursor = database.query("content", null,
                    "periodStyle = ? AND periodCount >= ?", new String[]{styleStr, periodStr}, null, null, null, "1");

            if (cursor.moveToNext()) {
                GregorianCalendar date = new GregorianCalendar();
                date.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndexOrThrow("year")));
                date.set(Calendar.MONTH, cursor.getInt(cursor.getColumnIndexOrThrow("month")));
                date.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndexOrThrow("day")));

                String primaryTime = preferences.getString("primary_time", "12:00");
                int hour = Integer.parseInt(primaryTime.split(":")[0]);
                int minute = Integer.parseInt(primaryTime.split(":")[1]);
                // The base time is that day at the primary_time preference, which defaults to
                // 12:00.
                date.set(Calendar.HOUR_OF_DAY, hour);
                date.set(Calendar.MINUTE, minute);

                // Adjustments apply in this order: hours back, then days back, then the explicit
                // hour and minute replace the clock time. A value of -1 skips that step. With the
                // purchase defaults, the result is 3 days before the start day at the purchase
                // time.
                if (hoursBefore != -1) {
                    date.add(Calendar.HOUR_OF_DAY, -hoursBefore);
                }
                if (daysBefore != -1) {
                    date.add(Calendar.DAY_OF_MONTH, -daysBefore);
                }
                if (withHoursOfDay != -1) {
                    date.set(Calendar.HOUR_OF_DAY, withHoursOfDay);
                }
                if (withMinutes != -1) {
                    date.set(Calendar.MINUTE, withMinutes);
                }

                cursor.close();
                time = date.getTimeInMillis();
            } else {
                cursor.close();
                // Returns -2 when future is set, as for the removal notifications, and -1
                // otherwise.
                return future ? -2 : -1;
            }
            periodCount++;
        } while (time < System.currentTimeMillis());
        return time;
    }

    public void insertNotification(int notificationId, int periodCount, long millis) {
        ContentValues values = new ContentValues();
        values.put("millis", millis);
        values.put("not_id", notificationId);
        values.put("periodCount", periodCount);
        database.insert("notifications", null, values);
    }

    public void deleteNotification(int notificationId) {
        String id = String.valueOf(notificationId);
        // Deletes every row that has this notification id.
        database.delete("notifications", "not_id = ?", new String[]{id});
    }

    /**
     * When doc is given, it is added on a new line in parentheses. If building or showing the
     * dialog throws, a short toast is shown with the message only, and a failure there is just
     * printed.
     */
    public static void showError(final Context context, String message, String doc) {
        try {
            String fullMessage = message;
            if (doc != null) {
                fullMessage = message + "\n(" + doc + ")";
            }
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setMessage(fullMessage).setIcon(R.drawable.ic_warning_24dp).setTitle(R.string.generic_error)
                    .setPositiveButton(R.string.generic_button_close, null).create().show();
        } catch (Exception exception) {
            exception.printStackTrace();
            // In case the dialog couldn't be displayed
            // fallback on presenting a toast.
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showError(Context context, String message) {
        showError(context, message, null);
    }
}
