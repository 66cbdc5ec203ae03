// Stand-in for the support library's AppCompatActivity (not served): hands on to
// android.app.Activity and its framework FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;

public class c extends Activity {

    /** The fragment manager. */
    public Manager e() {
        return new Manager();
    }

    public class Manager {
        /** beginTransaction. */
        public Transaction a() {
            return new Transaction(getFragmentManager().beginTransaction());
        }

        /** findFragmentById. */
        public Fragment a(int id) {
            return (Fragment) getFragmentManager().findFragmentById(id);
        }

        /** popBackStack. */
        public void a(String name, int flags) {
            getFragmentManager().popBackStack(name, flags);
        }
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** setCustomAnimations. */
        public Transaction a(int enter, int exit) {
            transaction.setCustomAnimations(enter, exit);
            return this;
        }

        /** addToBackStack. */
        public Transaction a(String name) {
            transaction.addToBackStack(name);
            return this;
        }

        /** replace. */
        public Transaction b(int containerViewId, Fragment fragment) {
            transaction.replace(containerViewId, fragment);
            return this;
        }

        /** commit. */
        public int b() {
            return transaction.commit();
        }
    }
}
