package android.support.v7.widget;

import android.content.Context;

/**
 * A small stand-in for the support library's LinearLayoutManager: reads and sets the scroll
 * position of the vertical RecyclerView it is given to.
 */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    /**
     * Ignores context; vertical only, unlike library.
     */
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.firstCompletelyVisible();
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }
}
