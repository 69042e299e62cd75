// Stand-in for the design library's TabLayout: a row of tabs; picking one calls the listener.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A LinearLayout that gives each tab an equal share of the width, where the design library's
 * TabLayout is a HorizontalScrollView that can scroll its tabs.
 */
public class TabLayout extends LinearLayout {
    private Tab selected;
    private OnTabSelectedListener listener;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tab newTab() {
        return new Tab(new TextView(getContext()));
    }

    public void addTab(Tab tab) {
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tab.view.setOnClickListener(v -> select(tab));
        if (selected == null) {
            select(tab);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void select(Tab tab) {
        Tab previous = selected;
        selected = tab;
        if (listener == null) {
            return;
        }
        if (previous == tab) {
            listener.onTabReselected(tab);
        } else {
            if (previous != null) {
                listener.onTabUnselected(previous);
            }
            listener.onTabSelected(tab);
        }
    }

    public static final class Tab {
        private final TextView view;
        private Object tag;

        Tab(TextView view) {
            this.view = view;
        }

        public Tab setText(int resId) {
            view.setText(resId);
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
