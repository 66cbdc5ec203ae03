// Stand-in for the support library's NotificationCompat.Action (not served): hands on to
// android.app.Notification.Action.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;

public class ai {

    public static class a_2 {
        public final Notification.Action action;

        public a_2(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action.Builder(icon, title, intent).build();
        }
    }
}
