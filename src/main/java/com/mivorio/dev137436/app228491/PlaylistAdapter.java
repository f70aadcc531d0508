/*
 * Shows each track of a Playlist as a RecyclerView row and reports taps and long presses to
 * callbacks as track indexes. The adapter only holds a reference to the playlist: getItemCount and
 * getItem read through it, so a null playlist shows an empty list. Each TrackHolder keeps its
 * row's two text views and listens for clicks and context-menu requests, passing the row's adapter
 * position on. The current track is marked with setActivated while binding, so a change of current
 * index shows only after the rows are bound again.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a Playlist in the row layout given: row_title and row_description, the current
 * track activated. A tap selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * The layout resource inflated for every row. It may leave out row_title or row_description,
     * because binding skips a missing view.
     */
    private final int rowLayout;
    /**
     * May be null. It is replaced only through setPlaylist.
     */
    private Playlist playlist;

    /**
     * clickListener and menuCreator may be null; a tap or long press is then ignored.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null when there is no playlist or the index is outside 0 to size-1 (itemAt checks the
        // range).
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout parameters apply.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        // Only the row at the playlist's current index is activated. With no current track (index
        // -1) no row is.
        holder.itemView.setActivated(playlist.isPlayingAt(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change
                // waits for layout, and that value is passed on unchanged.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuCreator != null) {
                menuCreator.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
