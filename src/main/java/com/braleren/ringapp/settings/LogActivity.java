/*
 * Shows the whole text of log.txt, read from the app's private files directory, in a scrollable
 * TextView built in code instead of from a layout resource.
 */
package com.braleren.ringapp.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows the log that AppLogger writes.
 */
public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        try {
            // Reads the file in one call and decodes it with the default charset.
            text.setText(new String(Files.readAllBytes(new File(getFilesDir(), "log.txt").toPath())));
        } catch (IOException e) {
            // On failure, for example before any log exists, the exception text is shown instead
            // of the log.
            text.setText(e.toString());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
