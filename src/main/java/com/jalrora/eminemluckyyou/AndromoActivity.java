/*
 * Supplies the common lifecycle for the app's screens. onCreate runs the layout hook and then sets
 * up the window's action bar, and onPostCreate passes the theme's primary color to the swatch
 * hook. Subclasses steer this through overridable hooks, chiefly isToolbarEnabled, and through the
 * abstract getters. getParentClassNamesArray feeds ParentChecker, which tests those names against
 * the activity's class loader to decide whether the Up button is shown.
 */
package com.jalrora.eminemluckyyou;

import android.app.Activity;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, so a subclass can look its
 * views up right after super.onCreate. The toolbar is the window's action bar; it shows the Up
 * button only when a parent screen is reachable. onToolbarSwatchReady runs from onPostCreate, after
 * the subclass's onCreate has built its views.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether one of the activity's parent screens exists in this app.
     */
    public static class ParentChecker {

        /**
         * @param activity Activity whose parent class names are checked.
         * @param style    Name of the screen style; not used here.
         * @return true when one of the parent classes exists.
         */
        public boolean check(Activity activity, String style) {
            // Only AndromoActivity supplies parent names, so any other activity counts as having
            // no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // Passing false for initialize means the class is only looked up and its
                        // static initializers don't run. The first name that resolves ends the
                        // search; a null array, or one holding only unknown names, falls through
                        // to false.
                        Class.forName(name, false, activity.getClassLoader());
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this app; try the next one.
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example under a theme without an action bar; then the
        // Up button is not set and the bar is not hidden.
        if (actionBar != null) {
            // With the default isToolbarEnabled, which returns false, every screen hides its
            // action bar. A subclass must override it to keep the bar and its Up button.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is the same check as in onCreate, so the swatch hook never runs for a screen whose
        // bar was hidden.
        if (isToolbarEnabled()) {
            // No image gives a swatch here: the toolbar takes the theme's primary color and the
            // accent (-1) comes from the theme.
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * The flag's meaning is not shown by any caller; it is not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's layout; called inside onCreate.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * @param toolbarTitle  Toolbar color, -1 for none.
     * @param toolbarAccent Accent color, -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int toolbarTitle, int toolbarAccent) {
    }

    protected boolean isParentReachable() {
        // A new checker is built on every call, and check ignores the null style.
        return new ParentChecker().check(this, null);
    }

    /**
     * Called when ads load late; nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
