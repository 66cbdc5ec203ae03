/*
 * Routes the content view, menu inflater, action bar and lifecycle of a PreferenceActivity through
 * one lazily created AppCompatDelegate, so preference screens get AppCompat styling and a support
 * action bar. Lifecycle overrides pass each event to super and also to the delegate. Content
 * views, the menu inflater and options-menu invalidation go to the delegate alone. Subclasses keep
 * using the normal PreferenceActivity methods to add preferences.
 */
package com.braleren.ringapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that forwards its lifecycle to an AppCompat delegate
 * to get the AppCompat appearance.
 * <p>
 * Extend this activity and set preferences using the appropriate method from
 * {@link PreferenceActivity}.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use by getDelegate and kept for the activity's lifetime; onCreate makes the
     * first access.
     */
    private AppCompatDelegate appCompatDelegate;

    /**
     * The view factory is installed and the delegate created before super.onCreate, as AppCompat
     * requires, so views inflated later get AppCompat handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call this here to create the delegate
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Content is handed to the delegate, which places it inside the AppCompat decor so the support
     * action bar can sit above it.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Creates the delegate with this activity as host and no callback. Every method above goes
     * through here, so none of them reads a null field.
     */
    private AppCompatDelegate getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }
}
