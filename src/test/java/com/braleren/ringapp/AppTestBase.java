/*
 * Shared Robolectric base that, before each test, nulls the app's static singleton fields through
 * reflection and then takes the application context, default preferences and a fresh
 * PeriodRepository. Its helpers open and close the repository around each read or write, press
 * buttons of the latest dialog, search view trees, and drain the main looper so that posted work
 * such as broadcasts and fragment commits runs.
 */
package com.braleren.ringapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's singletons outlive a test in Robolectric's sandbox: each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Context context;
    SharedPreferences preferences;
    PeriodRepository repository;

    @Before
    public void startAnew() throws Exception {
        // Each entry is "Class.field" in the app package; a renamed class or field makes this
        // throw, so the list must follow such renames.
        for (String name : new String[]{"DatabaseHelper.instance", "PeriodRepository.instance",
                "NotificationScheduler.instance", "AppReceiver.instance", "AppLogger.logger"}) {
            String[] parts = name.split("\\.");
            Field field = Class.forName("com.braleren.ringapp." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Taken after the reset, so it is a new instance rather than one left over from an earlier
        // test.
        repository = PeriodRepository.getInstance(context);
    }

    void populate(Calendar start, PeriodRepository.PopulateMode mode) {
        repository.openDatabase();
        try {
            repository.populate(start, mode);
        } finally {
            repository.closeDatabase();
        }
    }

    int months() {
        repository.openDatabase();
        try {
            return repository.getDistinctMonths().size();
        } finally {
            repository.closeDatabase();
        }
    }

    /** @return {periodStyle, periodCount} of a stored day, or null. */
    int[] day(int year, int month, int day) {
        repository.openDatabase();
        // Scans the month's rows for the day and returns null when that day is not stored.
        try (Cursor cursor = repository.queryMonth(year, month)) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("day")) == day) {
                    return new int[]{cursor.getInt(cursor.getColumnIndexOrThrow("periodStyle")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("periodCount"))};
                }
            }
            return null;
        } finally {
            repository.closeDatabase();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog, the framework's or the support library's. */
    static void press(int button) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        // Runs the work that the click posted before the test checks its results.
        idle();
    }

    /**
     * Depth-first search that returns the view itself or the first matching descendant, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
