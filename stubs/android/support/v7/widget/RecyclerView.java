// Stands in for the Android Support Library's RecyclerView (not served as a jar): only the members
// called. A small scrolling list on the framework ScrollView that creates and binds one row per
// item and binds them again on notifyDataSetChanged().
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows never change the list's own size here, so there is nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        rows.removeAllViews();
        holders.clear();
        adapter = newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Creates rows until there is one per item, drops the surplus and binds each row to its item.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        // Every item gets its own row at once and rows are never recycled, whereas the library
        // creates only the rows that fit on screen.
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(holders.size());
        }
        while (holders.size() < count) {
            // The view type is always 0 because getItemViewType is never asked, whereas the
            // library asks the adapter for each position.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    void scrollToRow(int position) {
        pendingScrollPosition = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    private void applyPendingScroll() {
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop());
            pendingScrollPosition = -1;
        }
    }

    /** First row wholly inside the visible area, or -1 when none is. */
    int firstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int rowTop = rows.getTop() + row.getTop();
            int rowBottom = rows.getTop() + row.getBottom();
            if (row.getHeight() > 0 && rowTop >= top && rowBottom <= bottom) {
                return i;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            // Rebinds synchronously, whereas the library only schedules a layout and binding waits
            // for it.
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // Keeps the last bound index, even for a dropped row, whereas the library returns -1
            // while the data is stale or the holder is removed.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
