/*
 * Binds a Playlist held by reference to RecyclerView rows: the row count and each row's item and
 * current flag are read from the playlist whenever a row is bound, so the adapter copies nothing.
 * setPlaylist swaps the source and rebinds every row. Each row's holder passes taps and long
 * presses to the two listener interfaces given to the constructor, as the row's adapter position.
 * The highlight colour is read from the theme once, at construction.
 */
package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with the title and description. The current track
 * has a bold title on a highlighted background.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, read when the tap happens rather than when
     * the row was bound.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Receives the menu being built for a long-pressed row, so the caller can add entries for the
     * track at that position.
     */
    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Resolved once, so a later theme change does not reach rows bound by this adapter.
     */
    private final int highlightColor;
    /**
     * May be null; getItem and getItemCount then report no item and zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // ThemeAttributes.getColor returns 0 when the theme lacks the attribute, so the current
        // row would then get a transparent background.
        highlightColor = ThemeAttributes.getColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter has no way to tell which rows differ between the old and new playlist, so
        // every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * @return the item at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Rows are bound only for positions below this count, so onBindViewHolder runs only while
        // a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the row the parent's layout params while
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // A null or empty description is hidden with GONE, so the row shrinks to the title alone.
        holder.descriptionView.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Both branches set the background because holders are recycled: a row that showed the
        // current track must get its own drawable back when it is bound to another track.
        if (current) {
            holder.itemView.setBackgroundColor(highlightColor);
        } else {
            holder.itemView.setBackground(holder.background);
        }
    }

    /**
     * A row: a tap selects the track, a long press opens its context menu.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * The row's own background, put back when it is no longer current.
         */
        final Drawable background;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            // Captured before any binding can replace it with the highlight colour.
            background = itemView.getBackground();
            itemView.setOnClickListener(this);
            // The activity is the row's context, so the chosen item reaches its
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
