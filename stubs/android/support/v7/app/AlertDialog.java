// Stand-in for the support library's AlertDialog (not served): hands on to android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public Builder a(int title) {
            builder.setTitle(title);
            return this;
        }

        /** Positive button. */
        public Builder a(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Custom view. */
        public Builder b(View view) {
            builder.setView(view);
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Negative button. */
        public Builder b(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** Create. */
        public android.app.AlertDialog b() {
            return builder.create();
        }

        /** Icon. */
        public Builder c(int icon) {
            builder.setIcon(icon);
            return this;
        }

        /** Show. */
        public android.app.AlertDialog c() {
            return builder.show();
        }

        /** Custom view from a layout. */
        public Builder d(int layout) {
            builder.setView(layout);
            return this;
        }
    }
}
