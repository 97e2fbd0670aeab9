package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu-item helper that the first commit calls; no
 * registry serves that name. It shows refresh progress in a menu item through the framework's
 * collapsible action view (the menu gives the refresh item a ProgressBar as its action view).
 */
public final class g {

    private g() {
    }

    /** Shows the item's progress action view in place of the item. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Ends the progress and shows the plain item again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
