// Stand-in for the support library's AppCompatDelegate (not served): hands on to the
// activity's own window and action bar.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class e {
    private final Activity activity;

    private e(Activity activity) {
        this.activity = activity;
    }

    /** Create the delegate. */
    public static e a(Activity activity, Object callback) {
        return new e(activity);
    }

    /** Install the view factory: the framework's views are used as they are. */
    public void h() {
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
    }

    /** onPostCreate. */
    public void b(Bundle savedInstanceState) {
    }

    /** The action bar. */
    public a_2 a() {
        return new a_2(activity.getActionBar());
    }

    /** The menu inflater. */
    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    /** setContentView. */
    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    /** setContentView. */
    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    /** setContentView. */
    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    /** addContentView. */
    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    /** onPostResume. */
    public void e() {
    }

    /** Title changed: the framework's action bar shows it already. */
    public void a(CharSequence title) {
    }

    /** onConfigurationChanged. */
    public void a(Configuration newConfig) {
    }

    /** onStop. */
    public void d() {
    }

    /** onDestroy. */
    public void g() {
    }

    /** invalidateOptionsMenu. */
    public void f() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }
}
