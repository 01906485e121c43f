package com.tordenor.nct127chainmvsong;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base activity of the screens: sets the content view through the screen's hook, shows the
 * framework action bar as the toolbar with the screen's title, and navigates up to a parent
 * screen from getParentClassNamesArray when the screen says the parent is reachable.
 */
public abstract class AndromoActivity extends Activity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * When this returns false, onCreate hides the action bar, and no up button is shown.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * This is read once in onCreate to decide whether the up button shows; onOptionsItemSelected
     * looks up the parent again.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that can be this one's parent, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Receives the colours taken from a toolbar image, -1 for a colour it has none of. The screens
     * here have no toolbar image, so the base never calls it.
     */
    protected abstract void onToolbarSwatchReady(int primary, int secondary);

    /** A detail screen goes back where it came from instead of up to its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is set before the action bar is fetched and configured below.
        setContentView();
        ActionBar toolbar = getActionBar();
        // getActionBar gives null when the window has no action bar, so there is nothing to show
        // or hide.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The up button shows for a detail screen, which goes back, and for a screen that
                // has a parent it can reach.
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes the options menu the screen has built; it shows unless hidden is set. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        return !hidden;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ActivityHelper.findParent(this);
            // A detail screen, or one with no parent to reach, goes back to whatever screen is
            // beneath it.
            if (isDetailActivity() || parent == null) {
                finish();
            } else {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings an existing parent instance in the task to the front and
                // removes the screens above it, rather than stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The object the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook hands over whatever the screen's own hook returns. Null keeps
        // nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    public static class ActivityHelper {

        /**
         * Only the "material" navigation style has an up button; with it the parent is reachable
         * when the screen is not itself one of its parent classes (a top screen) and one of them is
         * an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // A screen that lists itself among its parents is a top screen and has no parent.
            if (names == null || Arrays.asList(names).contains(activity.getClass().getName())) {
                return null;
            }
            for (String name : names) {
                try {
                    // This throws NameNotFoundException for a class the manifest does not declare.
                    // The first declared name wins.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }
}
