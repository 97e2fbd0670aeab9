/*
 * Builds each screen in a fixed order: onCreate lets the subclass set its layout, then looks up
 * the toolbar in that layout and makes it the action bar. Once the subclass has its views,
 * onPostCreate reports the theme's primary colour and posts the delayed ad hook to the main
 * thread. Subclasses turn features on by overriding the boolean hooks for the toolbar, the window
 * colour and a reachable parent. Up navigation finishes the screen instead of starting a parent,
 * and ParentChecker tells whether any declared parent is an activity this app declares.
 */
package com.velsafen.sira.nabawiya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: sets the content and the toolbar up, reports the toolbar's
 * colours once the screen is built, and offers navigation up to a parent screen. Analytics and
 * ads reach no service in this program; their hooks only name the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Null until onCreate finds it. It stays null when the toolbar is disabled, missing from the
     * layout, or the device is older than Lollipop, which is why setToolbarTitle checks for it.
     */
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which searches the layout the subclass sets here; a
        // lookup made earlier would find no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            // android.widget.Toolbar and setActionBar exist only from Lollipop on, so older
            // devices keep the default action bar and show no up arrow.
            if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setActionBar(toolbar);
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimary));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reported once the subclass has built its views, which it colours from here. No image
        // gives a swatch, so the modified colour is left to the toolbar theme (-1).
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        // The ad loads later, once the screen is built, so that it does not hold the start up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void onToolbarSwatchReady(int color, int modifiedColor) {
    }

    /**
     * Sets both the activity title and the toolbar's own, since a toolbar used as the action bar
     * shows its own title.
     */
    protected final void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /** Ends the subclass's menu creation; show tells whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is enabled only when isParentReachable is true, so the same test here keeps
        // a home id from closing a screen that showed no arrow.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens this one can be reached from. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether one of the screen's parents is an activity of this app to navigate up to.
     */
    public static class ParentChecker {

        /**
         * Returns true on the first parent the package manager knows; an empty array, or an
         * activity that is not an AndromoActivity, gives false.
         */
        public boolean check(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // A leading dot marks a name relative to the package, as in the manifest: ".Main"
                // becomes the package name followed by ".Main".
                String name = className.startsWith(".") ? activity.getPackageName() + className : className;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in this program: look at the next one
                }
            }
            return false;
        }
    }
}
