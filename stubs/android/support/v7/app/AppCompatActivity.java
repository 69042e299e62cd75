// Stand-in for the support library's AppCompatActivity; hands on to the framework's Activity: pressing Up
// calls onSupportNavigateUp().
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** Up navigation. */
    public boolean onSupportNavigateUp() {
        return onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onSupportNavigateUp();
        }
        return super.onOptionsItemSelected(item);
    }
}
