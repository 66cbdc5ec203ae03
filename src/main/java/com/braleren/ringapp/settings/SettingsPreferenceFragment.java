/*
 * Each subclass supplies a preference XML resource, which is loaded once in onCreate. The fragment
 * listens for changes to the shared preferences only between onResume and onPause, so
 * onSharedPreferenceChanged is called only while the screen is visible.
 */
package com.braleren.ringapp.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Base of the settings screens: loads {@link #getPreferencesXml()} and hears the changes
 * of the preferences while it is shown.
 */
public abstract class SettingsPreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public abstract int getPreferencesXml();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXml());
    }

    /**
     * This is the same store the preferences on the screen persist to.
     */
    public SharedPreferences getSharedPreferences() {
        return getPreferenceManager().getSharedPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This must be paired with the unregister in onPause. Otherwise the listener would outlive
        // the visible fragment.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
