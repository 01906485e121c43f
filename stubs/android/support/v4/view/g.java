package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * A small stand-in for the support library's MenuItemCompat as the screens use it: b starts the
 * refresh action's spinner, a stops it.
 */
public class g {

    public static void b(MenuItem item) {
        // A MenuItem has no Context; a framework layout set as its action view is inflated in the
        // menu's one, which then makes the spinner.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar spinner = new ProgressBar(item.getActionView().getContext());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
