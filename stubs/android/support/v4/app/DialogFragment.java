// Stand-in for the support library's DialogFragment; hands on to the framework's DialogFragment.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
