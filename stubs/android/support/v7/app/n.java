// Stand-in for the support library's NotificationCompat (not served): hands on to
// android.app.Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.a.ai;

public class n {

    public static class b {
        private final Notification.Builder builder;

        public b(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Priority. */
        public b c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Title. */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Auto cancel. */
        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content intent. */
        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Action. */
        public b a(ai.a_2 action) {
            builder.addAction(action.action);
            return this;
        }

        /** Defaults. */
        public b b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Category. */
        public b a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Lock-screen visibility. */
        public b d(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** Text. */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Build. */
        public Notification a() {
            return builder.build();
        }
    }
}
