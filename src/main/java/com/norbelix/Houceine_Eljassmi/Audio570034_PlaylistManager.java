/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist through a
 * PlaylistStorage and rejects it as stale when it is older than the requested maximum age. An
 * expand needs an already loaded playlist, builds a new one from four string-array resources
 * through a PlaylistExpander, and can then run a save. The result lives in a static current
 * playlist that later requests read. Every stage goes through setStatus, which also stores the
 * status name in private shared preferences, so the static helpers can read progress without a
 * service instance. A cancel intent is handled on the main thread in onStartCommand: it flags the
 * live loader and expander and stops the service.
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
 * An {@link IntentService} subclass for loading, expanding and saving audio playlists in a background thread.
 */
public class Audio570034_PlaylistManager extends IntentService {
	
	/**
	 * Requests this service accepts; ACTION_CANCEL takes effect in onStartCommand, before it would
	 * ever wait in the worker queue.
	 */
	private static final String ACTION_LOAD = "com.example.audioplayer.Audio570034.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audio570034.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.audioplayer.Audio570034.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.audioplayer.Audio570034.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the broadcasts sent back. Every failure uses ACTION_ERROR, except a load that
	 * ends with no playlist and no cancellation, which uses PLAYLIST_NOT_LOADED.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.example.audioplayer.Audio570034.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audio570034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioplayer.Audio570034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.example.audioplayer.Audio570034.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.example.audioplayer.Audio570034.PlaylistManager.broadcast.ERROR";
	
	/**
	 * EXTRA_FILENAME is both an input (file to load or save) and an output in broadcasts;
	 * EXTRA_STATUS always carries a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Default maximum age of a loaded playlist (one day) */
	private static final long MEDIA_EXPIRATION_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Private preferences file holding the last status under the key STATUS, so getStatus can read
	 * it from any ContextWrapper.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.example.audioplayer.Audio570034.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS_NAME = "STATUS";
	
	/**
	 * Static, so a playlist loaded by one request is still there for a later expand or save
	 * request, even if the service instance is recreated in between, as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever storage object ran last; both loads and saves replace it, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistStorage loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only by a cancel intent and never cleared. Once set, every later load in this instance
	 * reports CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster = null;

	public Audio570034_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio570034_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this, so it must be set here before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working, so it only signals
	 * the loader and expander through their own cancel mechanisms.
	 */
	@Override
	public void onDestroy() {
		// if the loader is still busy, cancel it (unless the service is saving)
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
		}
		// if we were expanding, cancel it
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the running request. The cancel intent is still passed to super and later
	 * reaches the no-op branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// cancel any loading or expanding that may be happening
				if (loader != null) {
					loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// quash this service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Starting a new Intent while this service is already running will not 
	 * cause it to start again, but will call this method with the new params
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// receive parameter(s)
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when absent. A value of 0 or less turns off the age check in
				// loadPlaylist, and createLoadIntent sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MEDIA_EXPIRATION_MILLISECS);
				
				// A missing or empty name fails without touching storage; the error broadcast then
				// has status ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// The expander from an earlier expand request stays in its field, so a
					// cancelled expansion also marks this load as cancelled.
					if (cancelled
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent successIntent = new Intent();
								successIntent.setAction(ACTION_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the shared current
								// playlist.
								currentPlaylist = playlist;
								successIntent.putExtra(EXTRA_FILENAME, fileName);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			
								broadcaster.sendBroadcast(successIntent);
							}
						} else {
							// create an Intent to "return" the status of loading the playlist
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
			
							// (if the fileName is known, add it)
							if (fileName != null) {
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							}
			
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Expanding needs a previously loaded playlist; without one, ERROR_EXPANDING is
				// broadcast with neither file name nor id.
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.playlistId;
					
					// Obtain params from intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the extra asks for it and the name is not empty. A null name
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = 
						"".equals(savePlaylistFilename) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before any work starts, so onStartCommand
								// and onDestroy can cancel it mid-expansion.
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
								if (expander != null) {
									// Load resources
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Set some properties on the Expander for use with the expansion
									expander.category = currentPlaylist.category;
									expander.genre = currentPlaylist.genre;
									expander.description = currentPlaylist.description;
									expander.artworkUrl = currentPlaylist.artworkUrl;
									
									// Expand the playlist, based on the resource arrays
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						} else {
							playlist = null;
						}
					}
					
					// Checked after expand returns, so it catches a cancel that arrived during the
					// expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Tell the AudioService (if running) about the expansion.
							AudioService.onPlaylistExpanded(playlist);
							
							// Create for the UI an Android Intent upon successful expansion
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							
							broadcaster.sendBroadcast(expandedIntent);
							
							// The save runs synchronously in the same request, and its SAVING,
							// SAVED or ERROR_SAVING status overwrites EXPANDED.
							if (save) {
								savePlaylist(playlist, savePlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before saving so that onDestroy, seeing SAVING, leaves the running loader
				// alone. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}
	}
	
	/**
	 * Try to load specified playlist file into memory
	 * @param fileName name of the playlist file
	 * @param maxAge maximum age in milliseconds
	 * @return Playlist representation of file, or null if something went wrong
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		
		// A fresh storage object for each load, kept in the field so a cancel can reach it while
		// it loads.
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Load a cached Playlist into a transient buffer
				final long now = System.currentTimeMillis();
				// A cancelled or failed load returns null and leaves the status at LOADING.
				loader.load(this, fileName);
				
				// Check to see if load was interrupted
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// no-op
				} else {
					// Check to see if Playlist has expired
					final long age = now - loader.lastModified;
					// Example with maxAge of one day (86,400,000 ms): a file modified 25 hours
					// earlier gives an age of 90,000,000, so it is STALE. A lastModified in the
					// future gives a negative age, also STALE. A maxAge of 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Convert the Playlist buffer into a Playlist object
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Tell the AudioService (if running) about the newly-loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This must come before the IOException catch, because FileNotFoundException is
				// its subclass; it marks a missing file as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success broadcasts PLAYLIST_SAVED. The new storage object replaces the
	 * loader field.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean fileSaved = false;
		
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistStorage(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						// Set only after save returns without throwing.
						fileSaved = true;
						setStatus(PlaylistStatus.SAVED);
						final Intent savedIntent = new Intent();
						savedIntent.setAction(ACTION_PLAYLIST_SAVED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra(EXTRA_FILENAME, fileName);
	
						broadcaster.sendBroadcast(savedIntent);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		} 
		
		if (!fileSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the stored status is on disk before
	 * any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The stored value outlives the service and
	 * the process.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = 
				context.getSharedPreferences(
						SHARED_PREFERENCES_FILENAME, 
						MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFERENCES_STATUS_NAME)) {
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant.
				status = 
					PlaylistStatus.valueOf(preferences.getString(
							SHARED_PREFERENCES_STATUS_NAME, 
							PlaylistStatus.UNKNOWN.name()));
			} 
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {	
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These read only the last stored status, not the live state of a running instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {	
		final PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.LOADING
				|| loadStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {	
		final PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.SAVING
				|| loadStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends the current status name, so callers set the status first. File name and id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// create an Intent to "return" the status upon error
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		// (if the fileName is known, add it)
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Explicit intent aimed at this service. The max age of 0 means the loaded playlist is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio570034_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
	
	/** Prefix shared by the action names of this service */
	public static String getPrefix() {
		// Matches the start of the action strings, not the extra keys, which begin differently.
		return "com.example.audioplayer.Audio570034.PlaylistManager.";
	}
}
