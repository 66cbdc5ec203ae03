/*
 * Builds and shows an informational dialog: it inflates a layout, fills its version field from the
 * package manager, makes one view open an email chooser, and wraps the view in an AppCompat alert
 * dialog.
 */
package com.braleren.ringapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A simple class that displays some info about the app in a dialog.
 */
class AboutDialog {

    static void show(final Context context) {

        View root = LayoutInflater.from(context).inflate(R.layout.about, null);

        // If the package lookup throws, the version field keeps the layout's own text, and the
        // error is printed and reported so the dialog still opens.
        try {
            ((TextView) root.findViewById(R.id.version)).setText(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.report(e);
        }

        root.findViewById(R.id.textView12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"contact@example.com"});
                context.startActivity(Intent.createChooser(emailIntent,
                        context.getString(R.string.email_chooser_title)));
            }
        });

        // A null listener on the positive button means a click only dismisses the dialog.
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(R.string.menu_info)
                .setView(root)
                .setPositiveButton(R.string.generic_button_close, null)
                .create()
                .show();
    }
}
