/*
 * Runs playlist load, expand and save requests in the background, one intent at a time on the
 * IntentService worker thread. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist has to come
 * first. Each step records its status in a volatile field and in shared preferences, which the
 * static getStatus helpers read from other components. Results go out as local broadcasts named
 * from getActionPrefix. A cancel intent is acted on in onStartCommand by flagging the active
 * loader and expander.
 */
package com.norbelix.Houceine_Eljassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages playlist loading, saving and expansion, in the background */
public class Audio570049_PlaylistManager extends IntentService
{
	/**
	 * Shared across instances: written by a fresh load, a successful expand or setCurrentPlaylist,
	 * and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy stop whichever storage
	 * object is active; volatile because the main thread reads it while the worker uses it.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so later load or expand requests handled by
	 * this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio570049_PlaylistManager() {
		super("Audio570049_PlaylistManager");
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    // When the service is created
    @Override public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    // When the service shuts down
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish; any other loading or saving storage is marked
    	// cancelled, and a pending or running expansion is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isLoading() || loader.isSaving())
    				loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
    		}    	
    	}
    	if (expander != null)
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();
    	super.onDestroy();
    }
    
    // Called on the main thread for each start request, so a cancel request
    // takes effect while an earlier intent is still being handled
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The cancel intent is still handed to super, so it is queued too and reaches
    	// onHandleIntent, which ignores it.
    	if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
    		cancelled = true;
    		if (loader != null)
    			loader.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
    	
    	if (intent == null) return;
		Playlist playlist;
		Intent broadcastIntent;
    	
    	String action = intent.getAction();
    	if ((getActionPrefix() + "action.LOAD").equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
    		// Without the extra, files up to one day old are accepted; createLoadIntent sends 0,
    		// which turns the age check in loadPlaylist off.
    		long maxAgeMillis = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    		// A missing or empty filename fails at once; with a null filename the error broadcast
    		// carries no filename extra.
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		} else
    			playlist = loadPlaylist(filename, maxAgeMillis);
    		// Check for cancellation
    		if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
    				((expander != null) && expander.isCancelled())) {
    			// Cancellation takes priority: a playlist that did load is dropped and
    			// currentPlaylist keeps its old value.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// Broadcast playlist found and loaded
    		if (playlist != null) {
    			if (playlist != null) {
	    			broadcastIntent = new Intent();
	    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
	    			// get this playlist.
	    			currentPlaylist = playlist;
	        		broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
	        		broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
	    			broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		} else {
        		// Broadcast playlist not loaded (not found, etc)
    			broadcastIntent = new Intent();
    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// Carries whatever status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
        		// still LOADING when the loader reports failure without throwing.
        		broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        		broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
    		}
    	} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist initialPlaylist = null;
    		// Get parameters passed to expand method
    		int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
    		// Each resource id defaults to 0 when its extra is absent; getStringArray throws
    		// Resources.NotFoundException for an id it cannot find, so callers need to supply all
    		// four.
    		int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
    		int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		int trackTypeResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
    		// A null filename passes this test, since "".equals(null) is false; savePlaylist then
    		// rejects it with ERROR_SAVING.
    		boolean saveAfterExpanding = (!"".equals(filename)) &&
    			(intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

    		Resources res = getResources();
    		// With no current playlist the expansion ends in ERROR_EXPANDING and an error
    		// broadcast without an id.
    		initialPlaylist = currentPlaylist;
    		if (initialPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, initialPlaylist.playlistId);
    			playlist = null;
    			return;
    		} else if (initialPlaylist == null) {
    			playlist = null;
    		} else {
	    		if (res == null) {
	    			playlist = null;
	    		} else {
	    			// The expander keeps the initial id and name, and the four metadata fields are
	    			// copied onto it so the built playlist carries them.
	    			expander = new Playlist.PlaylistExpander(initialPlaylist.playlistId, initialPlaylist.name);
	    			if (expander != null) {
	    	    		// Fetch arrays
	        			String[] files = res.getStringArray(filesResId);
	        			String[] titles = res.getStringArray(titlesResId);
	        			String[] descriptions = res.getStringArray(descriptionsResId);
	        			String[] types = res.getStringArray(trackTypeResId);
	        			
	        			expander.description = initialPlaylist.description;
	        			expander.author = initialPlaylist.author;
	        			expander.category = initialPlaylist.category;
	        			expander.language = initialPlaylist.language;
	        			playlist = expander.expand(files, titles, descriptions, types).build(); 
	        		} else
	        			playlist = null;
	    		}
    		}
    		// Check for cancellation
    		if ((expander != null) && (expander.isCancelled())) {
    			// An expander cancelled from onStartCommand or onDestroy discards the result,
    			// leaving currentPlaylist unchanged.
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, initialPlaylist.playlistId);
    		} else {
    			if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
		    			broadcastIntent = new Intent();
		    			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = playlist;
		    			broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		    			broadcastManager.sendBroadcast(broadcastIntent);
					}
    				// Saving runs on the same worker thread after the expanded broadcast, so its
    				// saved or error broadcast follows it.
    				if (saveAfterExpanding)
    					savePlaylist(playlist, filename);
    			} else {
		   			setStatus(PlaylistStatus.ERROR_EXPANDING);
		   			broadcastError(null, (initialPlaylist==null) ? null : initialPlaylist.playlistId);
    			}
    		}
    	} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
    		// A null currentPlaylist is reported by savePlaylist as ERROR_SAVING.
    		playlist = currentPlaylist;
    		savePlaylist(playlist, filename);
    	} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    		// Handled in onStartCommand
    	}
    }

    /**
     * Returns a playlist only when the load is fresh; every other outcome returns null and is told
     * apart by status. With maxAgeMillis at one day (86,400,000) and a file changed two days
     * earlier, age is 172,800,000, so the status becomes STALE. A lastModified later than now is
     * also stale, and a maxAgeMillis of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	loader = new Playlist.PlaylistStorage();
    	Playlist playlist = null;
    	if (loader != null) {
	    	try {
				// Taken before load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				 	long age = now - loader.lastModified;
				 	if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis))
				 		setStatus(PlaylistStatus.STALE);
				 	else {
				 		playlist = loader.getPlaylist(this);
				 		setStatus(PlaylistStatus.FRESH);
				 		AudioService.onPlaylistLoaded(playlist);
				 	}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }

    /**
     * The new PlaylistStorage replaces loader so a cancel intent reaches it, while onDestroy
     * leaves it running because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
	    	boolean success = false;
	    	// A null playlist, or a null or empty filename, fails without touching storage.
	    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
	        	setStatus(PlaylistStatus.SAVING);
	        	loader = new Playlist.PlaylistStorage(playlist);
	    	    if (loader == null)
	    	    	return;
	        	try {
	    		    loader.save(this, filename);
	    			success = true;
	    		} catch (IOException e) {
	    		    e.printStackTrace();
	    		}
	        	if (success) {
	        		setStatus(PlaylistStatus.SAVED);
	        		// Broadcast playlist saved
	    			broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	        	} else {
	       			setStatus(PlaylistStatus.ERROR_SAVING);
	       			broadcastError(filename, null);
	       			return;
	        	}
	        } else {
	   			setStatus(PlaylistStatus.ERROR_SAVING);
	   			broadcastError(filename, null);
	   			return;
	        }
    }
    
    /**
     * commit writes synchronously, so once this returns, getStatus from another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.Audio570049.PlaylistManager", MODE_PRIVATE);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	        	editor.putString("STATUS", newStatus.name());
	        	editor.commit();
	    	}
    	}
    }
    
    /**
     * Returns UNKNOWN if nothing was ever written; valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status;
    	status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences("com.example.audioplayer.Audio570049.PlaylistManager", MODE_PRIVATE);
    	if ((preferences != null) && (preferences.contains("STATUS")))
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The max age of 0 makes a load started with this intent accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio570049_PlaylistManager.class);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
	        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
	        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    public static String getActionPrefix() {
    	return "com.example.audioplayer.Audio570049.PlaylistManager.";
    }

}
