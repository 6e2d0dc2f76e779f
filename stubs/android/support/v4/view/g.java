// Stands in for the Android Support Library's menu-item helper under its shrunk name (no served
// artifact has it): expands and collapses an item's action view through the framework.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /**
     * Expands the item's action view.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * Collapses the item's action view.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
