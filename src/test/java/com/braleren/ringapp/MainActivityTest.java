/*
 * Robolectric tests for the first-start flow through WelcomeActivity and for MainActivity's
 * months, day marks, PIN prompt, long-click rescheduling and menu. Most tests store a calendar
 * that began three days ago, build the activity, and idle the main looper before reading
 * fragments, since fragment transactions commit later. Helpers click by visible text, find a day
 * cell in a month fragment by its day-of-month tag, and read the levels of a cell's layered
 * background.
 */
package com.braleren.ringapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Clicks the first visible TextView, depth first, whose text matches exactly, and returns
     * whether a click happened.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Calendar startThreeDaysAgo() {
        Calendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, -3);
        // Stores the start date and fills the calendar from a clone, so the returned Calendar is
        // left unchanged.
        preferences.edit().putLong("primary_date_millis", start.getTimeInMillis()).commit();
        populate((Calendar) start.clone(), PeriodRepository.PopulateMode.ALL);
        return start;
    }

    private static List<Fragment> months(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().getFragments();
    }

    private static TextView cell(MainActivity activity, Calendar date) {
        for (Fragment fragment : months(activity)) {
            if (fragment.getArguments().getInt("year") == date.get(Calendar.YEAR)
                    && fragment.getArguments().getInt("month") == date.get(Calendar.MONTH)) {
                // The cell's tag is the day of month as an Integer, so findViewWithTag matches the
                // autoboxed int.
                return fragment.getView().findViewById(R.id.gridLayout)
                        .findViewWithTag(date.get(Calendar.DAY_OF_MONTH));
            }
        }
        return null;
    }

    private static int level(TextView cell, int layer) {
        // Layer 0 and layer 1 of a cell's background carry separate marks that the tests check by
        // level.
        return ((LayerDrawable) cell.getBackground()).getDrawable(layer).getLevel();
    }

    /**
     * With an empty repository, MainActivity must start WelcomeActivity and finish itself.
     */
    private WelcomeActivity welcome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
    }

    @Test
    public void firstStartWalksThroughTheWelcomeAndFillsTheCalendar() throws Exception {
        WelcomeActivity welcome = welcome();
        // Accepts the opening licence dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        View root = welcome.getWindow().getDecorView();
        assertTrue(clickText(root, "Continue"));
        idle();
        TimePicker time = welcome.findViewById(R.id.timePicker2);
        time.setHour(8);
        time.setMinute(5);
        welcome.onStart();
        idle();
        assertTrue(clickText(root, "Continue"));
        idle();
        // Moves the pause picker from 7 to 3, which is later read back as the stored pause.
        welcome.onValueChange(welcome.findViewById(R.id.numberPicker2), 7, 3);
        assertTrue(clickText(root, "Continue"));
        // Polls up to 100 times, sleeping 50 ms and draining the looper each time (about 5 s),
        // until the welcome reports RESULT_OK.
        for (int i = 0; i < 100 && shadowOf(welcome).getResultCode() != Activity.RESULT_OK; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // The stored time does not zero-pad the minutes: 8:05 is stored as "8:5".
        assertEquals("8:5", preferences.getString("primary_time", null));
        assertEquals(3, preferences.getInt("pause", 7));
        assertTrue(Math.abs(preferences.getLong("primary_date_millis", 0)
                - System.currentTimeMillis()) < 60000);
        Calendar today = new GregorianCalendar();
        assertEquals(0, day(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH))[0]);

        assertTrue(clickText(root, "Yes"));
        assertTrue(clickText(root, "Yes"));
        ((EditText) welcome.findViewById(R.id.pin)).setText("1234");
        ((EditText) welcome.findViewById(R.id.pin_repeat)).setText("1234");
        assertTrue(clickText(root, "Done"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.getBoolean("pin", false));
    }

    @Test
    public void denyingTheLicenceClosesTheApp() {
        WelcomeActivity welcome = welcome();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(welcome.isFinishing());
        // Refusing the licence closes the welcome.
        assertTrue(preferences.getBoolean("eula", true));
    }

    @Test
    public void showsEachStoredMonthInOrderWithItsDaysMarked() {
        Calendar start = startThreeDaysAgo();
        int first = MainActivity.firstDayOfWeek;
        // firstDayOfWeek is static, so it is forced to Monday for the weekday header and restored
        // in finally for the other tests.
        MainActivity.firstDayOfWeek = Calendar.MONDAY;
        try {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            List<Fragment> months = months(controller.get());
            assertEquals(6, months.size());
            // Checks that fragments 1 to 5 are the months following the start month, in order.
            for (int i = 1; i < months.size(); i++) {
                Calendar month = new GregorianCalendar(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
                month.add(Calendar.MONTH, i);
                assertEquals(month.get(Calendar.YEAR), months.get(i).getArguments().getInt("year"));
                assertEquals(month.get(Calendar.MONTH), months.get(i).getArguments().getInt("month"));
            }
            ViewGroup grid = months.get(0).getView().findViewById(R.id.gridLayout);
            assertEquals("MON", ((TextView) grid.getChildAt(0)).getText());
            assertEquals("SUN", ((TextView) grid.getChildAt(6)).getText());

            // Traces marks from the start day: start has level 1 on layer 0, start + 1 has 3
            // (layer 1 at 0), start + 21 has 2, start + 22 has 0, and today has level 1 on layer
            // 1.
            assertEquals(1, level(cell(controller.get(), start), 0));
            Calendar day = (Calendar) start.clone();
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(3, level(cell(controller.get(), day), 0));
            assertEquals(0, level(cell(controller.get(), day), 1));
            day.add(Calendar.DAY_OF_MONTH, 20);
            assertEquals(2, level(cell(controller.get(), day), 0));
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(0, level(cell(controller.get(), day), 0));
            assertEquals(1, level(cell(controller.get(), new GregorianCalendar()), 1));

            // With "pager_setup" true, a resume must rebuild every fragment, keep the count, and
            // clear the flag.
            preferences.edit().putBoolean("pager_setup", true).commit();
            controller.pause().resume();
            assertFalse(months(controller.get()).contains(months.get(0)));
            assertEquals(6, months(controller.get()).size());
            assertFalse(preferences.getBoolean("pager_setup", true));
        } finally {
            MainActivity.firstDayOfWeek = first;
        }
    }

    @Test
    public void longClickOnADayStartsANewPeriodThereOnlyWhenConfirmed() {
        Calendar start = startThreeDaysAgo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar today = new GregorianCalendar();
        int[] before = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        // A long click opens the reschedule dialog, and No must leave the day unchanged.
        cell(main, today).performLongClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before[0], day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))[0]);

        cell(main, today).performLongClick();
        // Yes starts a new period today: periodStyle 0 and a periodCount one higher, while the old
        // start day keeps its 0.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))[0]);
        assertEquals(before[1] + 1, day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))[1]);
        assertEquals(0, day(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))[0]);
        assertEquals(1, level(cell(main, today), 0));
    }

    @Test
    public void menuOpensTheAboutDialogAndTheSettings() {
        startThreeDaysAgo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 2 opens the about dialog, whose link starts a chooser wrapping an ACTION_SEND
        // intent.
        assertTrue(shadowOf(main).clickMenuItem(2));
        Dialog about = dialog();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText());
        about.findViewById(R.id.textView12).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        assertTrue(shadowOf(main).clickMenuItem(1));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCalendarShowsOnlyAfterTheRightPin() {
        startThreeDaysAgo();
        preferences.edit().putBoolean("pin", true).putString("change_pin", "1234").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty and a wrong PIN each show no months and open a new dialog in place of the old
        // one.
        for (String pin : new String[]{"", "4321"}) {
            Dialog ask = dialog();
            find(ask.getWindow().getDecorView(), EditText.class).setText(pin);
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(months(main).isEmpty());
            assertTrue(dialog() != ask && dialog().isShowing());
        }
        find(dialog().getWindow().getDecorView(), EditText.class).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, months(main).size());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backing out of the PIN dialog cancels it, which finishes the activity.
        dialog().onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }
}
