/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. Each step records a
 * PlaylistStatus in the volatile field and in private shared preferences through setStatus, so
 * other components can poll it with getStatus and its helpers, and each outcome is sent as a local
 * broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so one must be set before those actions do anything useful. Cancel requests arrive
 * through onStartCommand on the main thread and stop the current loader or expander through the
 * shared fields; onDestroy does the same for work still running.
 */
package com.norbelix.Houceine_Eljassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides a way to keep the process running after a Activity instance calls
 * startService() and then finishes and is a register for broadcasting
 * information about how playlist loading is progressing.
 * 
 * This class loads, expands and saves playlists and broadcasts the result
 * of each operation locally.
 * 
 * This class also records its status in shared preferences so that it can
 * be queried about the status of a load.
 */
public class Audio570024_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into the STATUS extra, and onDestroy reads it from the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Storage object of the latest load or save, replaced on each call so that cancel and
	 * onDestroy reach the operation currently in progress.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL action; LOAD and EXPAND check it to report a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND set it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.example.audioplayer.Audio570024.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio570024_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio570024_PlaylistManager.currentPlaylist;
	}
	
	public Audio570024_PlaylistManager() {
		super("Audio570024_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before onHandleIntent runs, since every branch ends in a
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// stop a save in progress.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		String action = intent == null ? null : intent.getAction();
		// Cancel is handled here because onHandleIntent runs queued requests in order, so a CANCEL
		// waiting behind a running load would only be seen after that load had finished.
		if (action != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.example.audioplayer.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load cancelled after it
					// produced a playlist is still reported as cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						// The STATUS extra tells why no playlist came back: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
								status.name());
						newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(newIntent);
					}
				} else {
					// A missing or empty filename is reported as an error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String playlistId = basePlaylist.playlistId;
					// A missing extra gives resource id 0, which is not a valid resource id for
					// getStringArray.
					final int filesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.example.audioplayer.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving after expansion; a null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel received before this request ran stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and directories of the base playlist, so
							// the expanded playlist keeps the same storage, cache and source
							// locations.
							expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.dataDir);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.sourceDir = basePlaylist.sourceDir;
								expander.baseUrl = basePlaylist.baseUrl;
								expander.storageDir = basePlaylist.storageDir;
								expander.cacheDir = basePlaylist.cacheDir;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation during expand() takes priority over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast goes
						// out and before any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(newIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// listeners then also get PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or expanded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist basePlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
							"com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(basePlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh; otherwise returns
	 * null with the reason left in status. Example: maxAgeMillis 86,400,000 and a file last
	 * modified two days before the load gives age 172,800,000, which is more than the limit, so
	 * the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistStorage();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = timeBeforeLoad - loader.lastModified;
					// A negative age, meaning a modification time later than now, is also treated
					// as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets onDestroy see that this storage object is saving.
		loader = new Playlist.PlaylistStorage(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status in the field and in private preferences; commit() writes synchronously, so
	 * getStatus called from elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audio570024.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }
	}

	/**
	 * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.example.audioplayer.Audio570024.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
    		String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(value);
	    }
	    return status;
	}
	
	/**
	 * These helpers read the stored preference, not the field, so any component with a
	 * ContextWrapper can call them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which skips the age
     * check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio570024_PlaylistManager.class); 
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // always load new
		return intent;
    }
	
	/**
	 * Sends the ERROR broadcast with the current status, adding FILENAME and PLAYLIST_ID only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			newIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(newIntent);
	}

}
