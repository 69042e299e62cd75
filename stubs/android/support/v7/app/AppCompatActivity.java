// Stand-in for the support library's AppCompatActivity under its shrunk member names; hands on to the
// framework's Activity: i() gives the action bar, pressing Up calls k().
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar i() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** Up navigation. */
    public boolean k() {
        return onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return k();
        }
        return super.onOptionsItemSelected(item);
    }
}
