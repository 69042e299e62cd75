/*
 * Holds an integer id constant for a library delete menu.
 */
package app.res.strings;

public final class MenuIds {
    public final static int ion_library_delete_menu = 2131558404;
}
