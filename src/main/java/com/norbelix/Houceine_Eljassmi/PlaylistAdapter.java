/*
 * Binds a playlist to rows in a RecyclerView and redraws every row when the audio cache broadcasts
 * a status change or deletion. The cache receiver is registered through LocalBroadcastManager only
 * while the RecyclerView is attached to a window. Attach and detach events drive that registration
 * through one listener. Clicks and context menus read the holder's adapter position when they
 * happen. The menu code combines the shared cache entry for the item's URI with the playlist's
 * player state to decide which entries the item gets.
 */
package com.norbelix.Houceine_Eljassmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per playlist item in a screen's row layout: the title, whether the item plays or
 * is paused, and its download state. A click plays the row; a long press opens its context menu,
 * which the screen fills with its entries and this adapter completes with the download and
 * playback entries the item allows. Rows redraw whenever a cache status changes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the holder's adapter position at click time, which RecyclerView reports as
     * NO_POSITION (-1) while the row is not bound to an item.
     */
    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    /**
     * Runs before addItemEntries, so the screen's own entries are added to the menu first.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Replaced through setPlaylist; when null, getItem and getItemCount treat it as an empty list.
     */
    private Playlist playlist;

    /**
     * Ignores the intent's contents and redraws every row, because one cache event can change the
     * label on any row.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The rows hear cache changes while the list is on screen.
     */
    private final View.OnAttachStateChangeListener listening = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View list) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View list) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        }
    };

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Redraws all rows, because the new playlist may differ in size and order from the old one.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the playlist.
     */
    AudioItem getItem(int position) {
        // A missing playlist also yields null, for any position.
        return playlist == null ? null : playlist.itemAt(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(listening);
        // The attach listener only hears later events, so a list that is already on screen
        // registers the receiver here; otherwise its first attach does it.
        if (recyclerView.isAttachedToWindow()) {
            listening.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(listening);
        // Stops listening even while the list is still on screen, because this adapter no longer
        // serves that list.
        listening.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take its layout params from the parent without adding it,
        // since RecyclerView attaches rows itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so a recycled holder reports
                // the row it shows now.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.populateContextMenu(menu, position);
                addItemEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        // Only the playlist's current item shows the player's state; every other row is drawn as
        // Stopped and so has a hidden icon.
        AudioService.PlayerState state = playlist.isCurrent(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            // Preparing shares the play icon, so a stream that is still buffering already looks as
            // if it is playing.
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
        CacheItem cache = item == null ? CacheItem.empty() : AudioCacheMap.sharedItem(item.uri);
        // Zero means no status text. A downloaded file is labelled downloaded whatever its status
        // is, because the flagged test runs first.
        int label = 0;
        if (cache.flagged) {
            label = R.string.status_downloaded;
        } else if (cache.status == CacheItem.Status.DOWNLOADING) {
            label = R.string.status_downloading;
        } else if (cache.status == CacheItem.Status.QUEUED) {
            label = R.string.status_queued;
        }
        holder.cache.setText(label == 0 ? "" : context.getString(label));
    }

    /**
     * Groups 11 to 19 of the screens' onContextItemSelected, with the position as the item id:
     * download a remote file that is not downloaded, cancel a running download, play or stream,
     * pause and stop the current item, start a file over, delete a downloaded file.
     */
    private void addItemEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A null item, such as at position -1, leaves only the screen's entries in the menu.
        if (item == null) {
            return;
        }
        CacheItem cache = AudioCacheMap.sharedItem(item.uri);
        boolean live = item.source.isLive();
        boolean downloading = cache.status == CacheItem.Status.QUEUED || cache.status == CacheItem.Status.DOWNLOADING;
        AudioService.PlayerState state = playlist.isCurrent(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        boolean paused = state == AudioService.PlayerState.Paused;
        // For example, a remote item that is not live, not downloaded and neither queued nor
        // downloading gets download and queue. If it is not playing, it also gets stream from
        // group 15.
        if (item.hasSource() && !live && !cache.flagged && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download);
            menu.add(12, position, 0, R.string.audio_context_menu_queue);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing) {
            // An item with a source that has not been downloaded is streamed (group 15); a
            // downloaded item, or one without a source, is played (group 14).
            boolean fromNetwork = item.hasSource() && !cache.flagged;
            menu.add(fromNetwork ? 15 : 14, position, 0, fromNetwork ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Starting over needs a position to reset: the item must be active, or its cache entry
        // must show progress, and a live source is excluded.
        if (!live && (playing || paused || cache.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cache.flagged) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Holds the row's three views, looked up once when the row is inflated, so that binding does
     * not search the view tree again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;
        final TextView cache;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            cache = (TextView) row.findViewById(R.id.row_cache);
        }
    }
}
