/*
 * Binds each entry of a Playlist to an inflated audio_list_item row, showing its title and
 * description and marking the current index with activation and a bold title. Each ViewHolder
 * sends its row's tap to the click listener and its long-press menu to the menu listener, both
 * with the adapter position read when the event happens. Once the listener has filled the menu,
 * each item gets a handler that forwards it to the hosting Activity's onContextItemSelected, so
 * the context has to be an Activity. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows no rows.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and the current track is
 * marked (activated, bold title). A tap and a long press are handed to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for the row at position, and the items it adds are then routed to
     * the activity.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used to inflate rows and, cast to Activity, to deliver menu item clicks, so any other kind
     * of Context fails on the first menu click.
     */
    private final Context context;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;

    /**
     * Public, so it can also be replaced directly, but then nothing tells the RecyclerView to
     * rebind.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the item count and the current index may both differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder is never reached without a
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, and the parent is still
        // passed so the root's layout params resolve.
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        // Bold and activated are set in both states because a recycled row may still carry the
        // previous row's marking.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        holder.itemView.setActivated(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.audio_item_title);
            descriptionView = view.findViewById(R.id.audio_item_description);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time, so it stays right
                    // after rows move.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });

            // The row is not registered with the activity, so each item of the menu is routed to
            // the activity's onContextItemSelected here.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    // The listener runs first, so the loop below reaches exactly the items it
                    // added for this position.
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
                    MenuItem.OnMenuItemClickListener itemListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ((Activity) context).onContextItemSelected(item);
                            // Returning true consumes the click whatever onContextItemSelected
                            // returned.
                            return true;
                        }
                    };
                    for (int i = 0, n = menu.size(); i < n; i++) {
                        menu.getItem(i).setOnMenuItemClickListener(itemListener);
                    }
                }
            });
        }
    }
}
