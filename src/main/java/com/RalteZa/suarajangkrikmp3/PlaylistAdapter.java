/*
 * Shows a Playlist in a RecyclerView: the row count and each row's title come from the playlist
 * the adapter holds, and only the current row gets a marker, chosen from the playlist's
 * playerState. Taps and context-menu requests go to the two listeners with the row's adapter
 * position.
 */
package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title; the current row is marked while it plays or is
 * paused. A tap selects the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackSelected(int index);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Rows read the playlist at bind time, so changes to playerState or the current index show up
     * only after a notify call such as this one.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not called while the playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Preparing also shows the playing marker; Stopped leaves it blank, as it is on every row
        // that isn't current.
        int marker = 0;
        if (playlist.isCurrent(position)) {
            if (playlist.playerState == AudioService.State.Playing || playlist.playerState == AudioService.State.Preparing) {
                marker = R.string.playing_marker;
            } else if (playlist.playerState == AudioService.State.Paused) {
                marker = R.string.paused_marker;
            }
        }
        // 0 means no marker, and empty text clears any marker a recycled row had from an earlier
        // binding.
        holder.marker.setText(marker != 0 ? context.getString(marker) : "");
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView marker;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            marker = (TextView) itemView.findViewById(R.id.row_marker);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a layout change getAdapterPosition can be RecyclerView.NO_POSITION (-1),
            // which is passed on to the listener as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
