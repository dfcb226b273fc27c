/*
 * Turns the bound playlist into rows and the rows' gestures back into playlist positions. A null
 * playlist shows zero rows, and setPlaylist swaps the list and redraws every row. Each RowHolder
 * finds its optional views once, registers itself for taps and long presses, and passes on the
 * row's adapter position at gesture time.
 */
package com.brirotec.touba;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout the screen passes: each row shows the track's title
 * and description and marks the current track. A tap goes to the item-click listener, a long
 * press builds the row's context menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Either listener may be null, in which case rows silently ignore taps or long presses.
     */
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: replaced through setPlaylist, and may be null, giving getItemCount 0 and getItem
     * null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound, including the current-track marker.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Each view is optional; a row layout lacking one of the ids simply skips that part.
        if (holder.title != null)
            holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description is GONE so it takes no space in the row.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.current != null)
            holder.current.setVisibility(playlist != null && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows moves since binding; NO_POSITION,
            // seen while an update is pending, is dropped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same rule as onClick: a row without a valid position gets no menu entries from the
            // listener.
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION)
                menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
