// Stand-in for the support library's PopupMenu under its shrunk member names; hands on to the framework's
// PopupMenu: a(menuRes) inflates, b() shows.
package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    private final android.widget.PopupMenu menu;

    public PopupMenu(Context context, View anchor) {
        this.menu = new android.widget.PopupMenu(context, anchor);
    }

    public void a(int menuRes) {
        menu.inflate(menuRes);
    }

    public void b() {
        menu.show();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menu.setOnMenuItemClickListener(listener::onMenuItemClick);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
