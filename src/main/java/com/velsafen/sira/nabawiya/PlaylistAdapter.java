/*
 * Binds a Playlist to RecyclerView rows inflated from audio_row. getItemCount and getItem read
 * from the playlist, and onBindViewHolder fills in each row's title, description, background and
 * state text. Each ViewHolder passes taps and context-menu creation to one of the two listeners,
 * along with its adapter position. setPlaylist replaces the playlist and rebinds every row. The
 * current index and playerState are read from the playlist on every bind, so the holders keep no
 * state of their own.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title and description, and the current track's row
 * is marked and shows the player's state while it is not stopped. A tap and a long press go to the
 * listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the tapped row's adapter position, which is RecyclerView.NO_POSITION if the row is not
     * bound to a position at that moment.
     */
    public interface OnItemClickListener {
        void onAdapterClick(int position);
    }

    /**
     * Gets the menu being built for a long-pressed row, so it can add the items for that position.
     */
    public interface OnItemContextMenuListener {
        void onAdapterCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Resolved once, at construction. A row that is not current gets 0 instead, a fully
     * transparent background.
     */
    private final int currentRowColor;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist swaps it. While it is null, getItemCount reports an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.currentRowColor = context.getResources().getColor(R.color.current_row);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, since the new playlist may differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none there. */
    public final AudioItem getItem(int position) {
        // Positions that the playlist does not accept as valid return null instead of reaching
        // playlist.getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty text for a missing item keeps a recycled row from showing the previous track's
        // text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The background is set on every bind, in both cases, because holders are recycled: a row
        // that used to be current would otherwise keep the colour.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentRowColor : 0);
        // Only the current row asks for state text, and every other row gets 0, which hides the
        // state view below. For example, the current track while Paused shows player_state_paused.
        int stateTextId = playlist.isCurrentIndex(position) ? stateText(playlist.playerState) : 0;
        holder.state.setText(stateTextId != 0 ? holder.itemView.getContext().getString(stateTextId) : "");
        holder.state.setVisibility(stateTextId != 0 ? View.VISIBLE : View.GONE);
    }

    /** The text of the player state that the current row shows, or 0 for none while stopped. */
    private static int stateText(AudioService.State state) {
        switch (state) {
            case Preparing:
                return R.string.player_state_preparing;
            case Playing:
                return R.string.player_state_playing;
            case Paused:
                return R.string.player_state_paused;
            default:
                return 0;
        }
    }

    /**
     * An inner class, not static, so that clicks can reach the adapter's listeners. It registers
     * itself as both listeners of its row view when it is created.
     */
    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            state = itemView.findViewById(R.id.state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens rather than captured at bind time, so it
            // stays right after rows move.
            clickListener.onAdapterClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onAdapterCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
