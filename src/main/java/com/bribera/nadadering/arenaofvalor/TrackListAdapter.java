/*
 * Binds a Playlist to a RecyclerView, one row per item showing its title and description. The row
 * at the playlist's current index is drawn bold and marked activated. Taps and context-menu
 * requests are forwarded, with the row's position, to the two listeners given at construction.
 * setPlaylist replaces the list and rebinds every row, and a null playlist shows no rows.
 */
package com.bribera.nadadering.arenaofvalor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track of a playlist, the current track in bold; taps and long presses go to the screen. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {
    public interface OnTrackClickListener {
        void onItemClicked(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * The only mutable field; it may be null, and it is replaced only through setPlaylist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than only the changed ones.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A count of zero for a null playlist means onBindViewHolder is never called without a
        // playlist, which it relies on.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Bold text and the activated state are computed at bind time, so they follow a new
        // current index only once the row is bound again.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so it
                // stays correct after rows move; it can be RecyclerView.NO_POSITION (-1) while a
                // row is being removed.
                clickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Same position lookup as for clicks; the listener adds its entries to the menu it
                // is given.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
