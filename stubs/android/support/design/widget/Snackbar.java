// Stand-in for the design library's Snackbar: show() puts its text with the action as a bar at the bottom
// of the screen's content.
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_LONG = 0;

    private final View anchor;
    private final LinearLayout bar;

    private Snackbar(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.bar = new LinearLayout(anchor.getContext());
        TextView textView = new TextView(anchor.getContext());
        textView.setText(text);
        bar.addView(textView);
    }

    /**
     * The duration is ignored, and the bar stays until its action is clicked, unlike the design
     * library, whose Snackbar dismisses itself once the duration runs out.
     */
    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, view.getResources().getText(resId));
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        Button button = new Button(anchor.getContext());
        button.setText(resId);
        button.setOnClickListener(v -> {
            listener.onClick(v);
            ((ViewGroup) bar.getParent()).removeView(bar);
        });
        bar.addView(button);
        return this;
    }

    public void show() {
        ViewGroup content = anchor.getRootView().findViewById(android.R.id.content);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
