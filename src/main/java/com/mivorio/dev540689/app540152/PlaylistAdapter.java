/*
 * Shows each track of a Playlist as a two-line row of title and description, and paints the
 * current track's row in the placeholder colour. The adapter reads the playlist directly, so the
 * row count and highlight follow its items and position at bind time. Taps and context menus
 * report the row's adapter position to the two listeners.
 */
package com.mivorio.dev540689.app540152;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a Playlist: title and description, the current track highlighted. A tap and a
 * long press's context menu go to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    public interface ItemClickListener {
        void onItemClicked(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int currentColor;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        // Read once here, so a colour change needs a new adapter.
        this.currentColor = ContextCompat.getColor(context, R.color.placeholder);
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in length and current
        // track.
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, null when there is none. */
    AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so onBindViewHolder is only called with a non-null
        // playlist and an index inside it.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every bind sets the background, because a recycled row may still carry the highlight.
        // For example, with current index 2, only row 2 is coloured and rows 0, 1 and 3 are
        // transparent.
        holder.itemView.setBackgroundColor(position == playlist.getCurrentIndex() ? currentColor : Color.TRANSPARENT);
    }

    final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Holder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            // The position is read at tap time, so it follows moves since the bind. It is
            // RecyclerView.NO_POSITION (-1) when the row has no position, and getItem then answers
            // null.
            view.setOnClickListener(v -> clickListener.onItemClicked(getAdapterPosition()));
            view.setOnCreateContextMenuListener((menu, v, menuInfo) -> menuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
