/*
 * Drives the Premium settings screen under Robolectric through a full purchase round trip. A click
 * on a purchase preference starts the stubbed Play purchase activity, whose result is fed back to
 * SettingsActivity, and the message of any new error dialog is read. settings() must run before
 * buy() or any use of the premium field, because it stores the opened fragment there. Tests check
 * that unpaid, cancelled and unsigned purchases unlock nothing, and that onIabPurchaseFinished
 * with a known product id disables its preference and enables the matching feature.
 */
package com.braleren.ringapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.braleren.ringapp.util.IabResult;
import com.braleren.ringapp.util.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTestBase {
    /**
     * Set by settings() and replaced on each call, so later lookups use the screen opened last.
     */
    private SettingsActivity.PremiumFragment premium;

    private SettingsActivity settings() {
        // Builds the header list; the click at position 3 starts a second SettingsActivity, which
        // open() builds and searches for the fragment.
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        headers.getListView().performItemClick(null, 3, 3); // the Premium header
        premium = SettingsActivityTest.open(shadowOf(headers).getNextStartedActivity(),
                SettingsActivity.PremiumFragment.class);
        // The fragment's own activity, not the header one, is the one that receives the purchase
        // result in buy().
        return (SettingsActivity) premium.getActivity();
    }

    /** Clicks a purchase item and hands Play's answer back; @return the error shown, or null. */
    private String buy(SettingsActivity settings, String key, boolean cancel) {
        // The newest dialog is remembered so that a new error dialog can be told from an earlier
        // one by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        SettingsActivityTest.click(premium, key);
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        // 555 is the request code the purchase flow is expected to start with.
        assertEquals(555, asked.requestCode);
        // The stub decides its answer in onCreate from its static paid flag; its result code and
        // intent are then handed back.
        Activity play = Robolectric.buildActivity(PurchaseActivity.class, asked.intent).setup().get();
        // For a cancel, the result code is replaced with RESULT_CANCELED while the stub's result
        // intent is still passed.
        shadowOf(settings).receiveResult(asked.intent,
                cancel ? Activity.RESULT_CANCELED : shadowOf(play).getResultCode(),
                shadowOf(play).getResultIntent());
        // Idling lets the result handling post its dialog before the check.
        idle();
        return ShadowDialog.getLatestDialog() == before ? null : message();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openingSetsUpBillingAndLeavingDisposesIt() {
        SettingsActivity settings = settings();
        // After setup the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After onStop, a purchase click reports that the billing helper is not set up.
        settings.onStop();
        SettingsActivityTest.click(premium, "pref_ads");
        assertTrue(message().contains("IAB helper is not set up"));
    }

    @Test
    public void unpaidOrCancelledPurchasesUnlockNothing() {
        SettingsActivity settings = settings();
        // Unpaid, the stub answers response code 6, which is reported as a failed purchase; a
        // cancel shows no dialog at all.
        assertTrue(buy(settings, "pref_ads", false).startsWith("The purchase could not be completed."));
        assertEquals(null, buy(settings, "pref_unlock_alarm_mode", true));
        assertTrue(premium.findPreference("pref_ads").isEnabled());
        // The defaults passed here match the unpurchased state, so only a value written by a
        // purchase could fail these checks.
        assertTrue(preferences.getBoolean("ads", true));
        assertFalse(preferences.getBoolean("alarm_mode_enabled", false));
    }

    @Test
    public void aPaidPurchaseThatFailsVerificationUnlocksNothing() {
        SettingsActivity settings = settings();
        // The flag is static on the stub and outlives this test, so finally resets it for the
        // tests that follow.
        PurchaseActivity.setPaid(true);
        try {
            // A paid answer carries an empty signature, and the purchase is rejected with a
            // verification error.
            assertTrue(buy(settings, "pref_unlock_alarm_mode", false).contains("Signature verification failed"));
        } finally {
            PurchaseActivity.setPaid(false);
        }
        assertFalse(preferences.getBoolean("alarm_mode_enabled", false));
    }

    @Test
    public void aValidPurchaseUnlocksItsFeature() throws Exception {
        SettingsActivity settings = settings();
        IabResult success = new IabResult(0, "Success.");
        // Calling the listener directly skips the Play round trip, yet an unknown product id still
        // ends in the failure dialog.
        settings.onIabPurchaseFinished(success, new Purchase("{\"productId\":\"other\"}"));
        assertTrue(message().startsWith("The purchase could not be completed."));
        settings.onIabPurchaseFinished(success, new Purchase("{\"productId\":\"remove_ads\"}"));
        settings.onIabPurchaseFinished(success, new Purchase("{\"productId\":\"unlock_alarm_mode\"}"));
        // Reopening the screen rebuilds the preferences from stored state and points premium at
        // the new fragment.
        settings();
        assertFalse(premium.findPreference("pref_ads").isEnabled());
        assertFalse(premium.findPreference("pref_unlock_alarm_mode").isEnabled());
        // The alarm-mode subscreen, which shows as a disabled premium feature before a purchase,
        // is now enabled.
        assertTrue(SettingsActivityTest.open(SettingsActivity.NotificationsFragment.class)
                .findPreference("subscreen_alarm_mode").isEnabled());
    }
}
