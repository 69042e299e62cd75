// Stand-in for the support library's FragmentActivity; hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
