// Stand-in for the support library's NotificationManagerCompat (not served): hands on to
// android.app.NotificationManager.
package android.support.v4.a;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class ar {
    private final NotificationManager manager;

    private ar(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ar a(Context context) {
        return new ar(context);
    }

    /** Notify. */
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** Cancel. */
    public void a(int id) {
        manager.cancel(id);
    }
}
