// Stand-in for the crash-reporting service (not served): writes to the device log.
package com.crash.reporting;

import android.util.Log;

public class CrashReporter {
    public static void log(String message) {
        Log.i("CrashReporter", message);
    }

    public static void report(Throwable throwable) {
        Log.e("CrashReporter", "reported", throwable);
    }
}
