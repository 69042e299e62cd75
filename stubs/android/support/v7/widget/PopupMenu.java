// Stand-in for the support library's PopupMenu; hands on to the framework's PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    private final android.widget.PopupMenu menu;

    public PopupMenu(Context context, View anchor) {
        this.menu = new android.widget.PopupMenu(context, anchor);
    }

    public void inflate(int menuRes) {
        menu.inflate(menuRes);
    }

    public void show() {
        menu.show();
    }

    /**
     * A null listener throws here, while the support library's PopupMenu accepts null.
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menu.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
