// Stand-in for the support library's LocalBroadcastManager (not served): hands on to the
// framework's broadcasts, kept inside this app (not exported, sent to this package only).
package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class i {
    private final Context context;

    private i(Context context) {
        this.context = context.getApplicationContext();
    }

    public static i a(Context context) {
        return new i(context);
    }

    /** Register. */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Unregister. */
    public void a(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /** Send. */
    public boolean a(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        return true;
    }
}
