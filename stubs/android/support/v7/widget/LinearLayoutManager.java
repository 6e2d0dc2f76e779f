// Stands in for the Android Support Library's LinearLayoutManager (not served as a jar): only the
// members called, working on the rows of the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the row to the top; before the first layout this happens at that layout. */
    public void scrollToPosition(int position) {
        // Always puts the row at the top, whereas the library's manager scrolls only as far as
        // needed to show it.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    /** -1 when no row is wholly visible. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
