/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. A CANCEL intent is caught in onStartCommand on the main thread. It sets flags and stop
 * reasons that the worker checks after a load or an expansion. Results go out as local broadcasts
 * carrying the filename, playlist id or status. Each status change is also written to
 * SharedPreferences, so the static getStatus helpers can read it without an instance. EXPAND and
 * SAVE work on the static current playlist, so a LOAD or EXPAND must have set it first.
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

public class Audio569955_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so it always refers to the most recent storage operation.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL. It is checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives this service instance and stays readable by other
	 * components in the same process after the queue drains.
	 */
	private static Playlist currentPlaylist;
	
	public Audio569955_PlaylistManager() {
		super("Audio569955_PlaylistManager");
	}
	
	/**
	 * Helpers
	 */
	static void setCurrentPlaylist(Playlist in_playlist) {
		currentPlaylist = in_playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Service Lifecycle
	 */
	@Override 
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A storage operation that is still active gets a CANCELLED stop reason, except while the
		// status is SAVING, so a save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent runs queued intents in order, so a cancel
		// queued behind a long load would only be seen after the load ended. The intent is still
		// passed on and queued, where it is ignored.
		if ((intent != null) && 
			"com.example.audioapp.Audio569955.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.audioapp.Audio569955.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded.
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent dataIntent = new Intent();
							dataIntent.setAction("com.example.audioapp.Audio569955.PlaylistManager.broadcast.PLAYLIST_LOADED");
							dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
							dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);							
							broadcaster.sendBroadcast(dataIntent);
						}
					} else {
						Intent dataIntent = new Intent();
						dataIntent.setAction("com.example.audioapp.Audio569955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the storage reported failure.
						dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
						dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);						
						broadcaster.sendBroadcast(dataIntent);
					}
				}
			} else if ("com.example.audioapp.Audio569955.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.playlistId;
					// Each resource id defaults to 0 when its extra is absent, and the value is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && 
										  intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A fresh expander is made for each request and kept in a field, so
							// CANCEL and onDestroy can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.baseUrl = playlist.baseUrl;
								expander.baseTitle = playlist.baseTitle;
								expander.baseAlbum = playlist.baseAlbum;
								expander.baseArtist = playlist.baseArtist;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation takes precedence over a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent dataIntent = new Intent();
							dataIntent.setAction("com.example.audioapp.Audio569955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							broadcaster.sendBroadcast(dataIntent);
						}
						// The save runs on the same worker thread after the broadcast, moving the
						// status to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.audioapp.Audio569955.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.audioapp.Audio569955.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try { 
				// The time is taken before the load, so the file's age is measured from the start
				// of the request.
				final long now = System.currentTimeMillis();			
				loader.load(this, filename);
				// On cancellation or failure the status stays LOADING; the caller decides between
				// cancelled and not-loaded.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					final long diff = now - loader.lastModified;
					// With maxAge set to one day (86,400,000 ms), a file modified two hours ago
					// (diff 7,200,000) is FRESH. A negative diff, meaning a timestamp in the
					// future, is STALE. A maxAge of 0 or less accepts any age.
					if ((maxAgeMilliSecs <= 0) || ((diff >= 0) && (diff <= maxAgeMilliSecs))) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) { 
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The storage wraps the playlist and is kept in loader, so the cancel paths can reach
			// it.
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent dataIntent = new Intent();
					dataIntent.setAction("com.example.audioapp.Audio569955.PlaylistManager.broadcast.PLAYLIST_SAVED");
					dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
					dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);						
					broadcaster.sendBroadcast(dataIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Helpers for status 
	 */
	private void setStatus(PlaylistStatus in_status) {
		// Updates the in-memory field and the persisted copy. commit() writes synchronously on the
		// worker thread, so getStatus sees the new value once this returns.
		status = in_status;
		SharedPreferences preferences = getSharedPreferences("com.example.audioapp.Audio569955.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", in_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Works from any component without a service instance. It returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper  in_context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = in_context.getSharedPreferences("com.example.audioapp.Audio569955.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored name must match a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				_status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return _status;
	}
	
	static boolean isExpanding(ContextWrapper in_context) {
		return getStatus(in_context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper in_context) {
		PlaylistStatus _status = getStatus(in_context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// in a save.
		return ((_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper in_context) {
		PlaylistStatus _status = getStatus(in_context);
		return ((_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Intent Helpers
	 */
	 static Intent createLoadIntent(Context in_context, String filename) {
		Intent intent = new Intent("com.example.audioapp.Audio569955.PlaylistManager.action.LOAD", 
								   null, 
								   in_context, 
								   Audio569955_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so any stored file is accepted.
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	 
	 /**
	  * The current status name is always attached; the filename and playlist id are added only
	  * when they are non-null.
	  */
	 private void broadcastError(String in_filename, String in_playlistId) {
	 	Intent dataIntent = new Intent();
		dataIntent.setAction("com.example.audioapp.Audio569955.PlaylistManager.broadcast.ERROR");
		dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if (in_filename != null) {
			dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", in_filename);
		}
		if (in_playlistId != null) {
			dataIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", in_playlistId);
		}
		broadcaster.sendBroadcast(dataIntent);
	 }
	 
	 /**
	  * Every action and broadcast name used here starts with this prefix; the extra keys use a
	  * different one.
	  */
	 public static String getActionPrefix() {
		return "com.example.audioapp.Audio569955.PlaylistManager.";
	}
}
