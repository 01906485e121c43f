/*
 * Renders a Playlist into RecyclerView rows and passes row events, by position, to the two
 * listeners given at construction. Each bind reads the playlist afresh, so setPlaylist (which
 * calls notifyDataSetChanged) is how a new list or a moved current track reaches the screen.
 */
package com.tordenor.nct127chainmvsong;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist track: its title, its description and a marker on the playlist's
 * current track. A tap selects the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives the row's adapter position, which is also its index in the playlist.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int listIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int listIndex);
    }

    /**
     * Holds the three child views, looked up once per inflated row; the row layout must contain
     * row_title, row_subtitle and row_marker.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final View marker;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            subtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
            marker = itemView.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Activity activity, OnItemSelectedListener selectedListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(activity);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the index is outside it, since Playlist.getItem checks the
     * range.
     */
    public AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still applies its layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.subtitle.setText(item != null ? item.description : "");
        // With no playlist getItemCount is 0, so no row is bound and playlist is non-null here.
        // INVISIBLE rather than GONE keeps the marker's space, so titles don't shift when the
        // current track moves.
        holder.marker.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
        // The lambdas capture the bind-time position; notifyDataSetChanged rebinds the rows, so
        // they get fresh positions.
        holder.itemView.setOnClickListener(view -> selectedListener.onItemSelected(position));
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                contextMenuListener.onCreateContextMenu(menu, position));
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }
}
