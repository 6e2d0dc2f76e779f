/*
 * Binds Playlist entries to RecyclerView rows and sends row taps and long presses back through the
 * two listener interfaces. Each holder is built once per row view, together with listeners that
 * look up the row's position only when the event fires. onBindViewHolder refills the texts and the
 * current-item styling every time a row view is reused. setPlaylist swaps the data source and
 * redraws every row.
 */
package com.jalrora.eminemluckyyou;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's items, one row each, from the row layout it is given (TextViews row_title
 * and row_description). The current item's row is activated and its title bold. A tap plays the
 * row's item; a long press opens the row's context menu, built by the ContextMenuListener, whose
 * choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row, which the caller maps to an item.
     */
    public interface ItemClickListener {
        void onItemPlayed(int position);
    }

    /**
     * Lets the caller fill the long-pressed row's menu, knowing which position it belongs to.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up both text views once per row view so binding does not search the view tree again.
     * Either field is null when the row layout lacks that id, and onBindViewHolder checks for this
     * before using them.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the list shows zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since no finer change information is known here.
        notifyDataSetChanged();
    }

    /**
     * @return The item at position, null when there is none.
     */
    public AudioItem getItem(int position) {
        // A null playlist or an out-of-range position returns null before the playlist is asked
        // for the item.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View row = inflater.inflate(rowLayoutId, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not captured when the holder is
                // created, because one holder serves many positions as rows are recycled.
                itemClickListener.onItemPlayed(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // As with clicks, the position is resolved at the moment the menu is built.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item yields null texts, which clears whatever a reused row showed before.
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        if (holder.titleView != null) {
            holder.titleView.setText(title);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // A null or zero-length description hides the view with GONE, so it takes no space in
            // the row.
            holder.descriptionView.setVisibility(
                    description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Both the activated state and the typeface are set on every bind, in both branches, so a
        // recycled row never keeps the bold or activated look of an earlier current item.
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        if (holder.titleView != null) {
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
