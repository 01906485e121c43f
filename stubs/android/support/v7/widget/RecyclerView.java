package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small stand-in for the support library's RecyclerView: a vertical scroll view that shows one
 * row per item of its adapter, made and bound through the adapter's view holders.
 */
public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /** Rows here are always measured by the layout, so the hint changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Rebinds the existing rows, adds the missing ones and drops the extra ones. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // Always view type 0, and every row is made, unlike the library, which asks
                // getItemViewType and makes only visible rows.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    /** Position of the first row whose whole height is on screen, or -1. */
    int firstCompletelyVisible() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the row to the top once the rows have been laid out. */
    void scrollToRow(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingPosition).getTop());
        }
        pendingPosition = -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebinds at once; the library waits for the next layout.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
