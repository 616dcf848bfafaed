/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with a local broadcast. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist and a PlaylistStorage, expanding builds a
 * PlaylistExpander from the static current playlist and string-array resources, and saving writes
 * the current playlist. Each stage is recorded by setStatus in a field and in private shared
 * preferences, so the static getStatus helpers can read it from any ContextWrapper. A cancel
 * intent is caught in onStartCommand before it is queued, so it reaches the storage or expander of
 * a job that is already running.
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

import com.norbelix.Houceine_Eljassmi.Playlist.PlaylistExpander;
import com.norbelix.Houceine_Eljassmi.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio570004_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance. It is set by setCurrentPlaylist and by the loaded
     * and expanded broadcasts, and the expand and save paths read it.
     */
    private static Playlist currentPlaylist;
    /**
     * This is the last value given to setStatus. The broadcasts use it to fill EXTRA_STATUS, and
     * onDestroy uses it to leave a save running.
     */
    private volatile PlaylistStatus status;

    /**
     * These hold the storage and expander of the most recent job. They are volatile because
     * onStartCommand and onDestroy run on the main thread, while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared in this class. After one cancel, every later load
     * on this instance reports CANCELLED_LOADING and every later expand reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to super names the worker thread. The UNKNOWN status is kept in memory only,
     * and the preferences are not written until setStatus runs.
     */
    public Audio570004_PlaylistManager() {
        super("Audio570004_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Expand and save intents carry no playlist of their own, so callers hand it in here first.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isLoading() || storage.isSaving())) {
            // Stop a running load or save unless a save has been started
            storage.stopReason = PlaylistStorage.StopReason.CANCELLED;
        }
        // The expander is cancelled whether it is still pending or already running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because onHandleIntent runs only
            // after the current job ends. Setting the flag, the stopReason and the expander cancel
            // here lets the running job see the cancel.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.stopReason = PlaylistStorage.StopReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes on to super below and is queued, but onHandleIntent does
                // nothing for CANCEL_ACTION.
                stopSelf();
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes the Intent for loading, expanding or saving a Playlist. Broadcasts results
     * via the LocalBroadcastManager (see onCreate).
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // A null or empty filename is reported as ERROR_LOADING at once. Otherwise the file is
            // read, and cancellation is checked before the result is announced.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the max age is one day. createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist p = null;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation takes precedence over the result, so a playlist read just before a
                // cancel is dropped and currentPlaylist stays as it was.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // p is null when the file was stale, missing or unreadable, or when storage was
                // cancelled or failed. The NOT_LOADED broadcast carries whatever status
                // loadPlaylist left, which is still LOADING after a storage failure.
                if (p != null) {
                    broadcastPlaylistLoaded(filename, p);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // The static field is read once into a local, so the later steps keep using the
                // same playlist even after broadcastExpandedPlaylist replaces the field.
                Playlist original = currentPlaylist;
                String originalId = null;
                String filename;
                boolean saveAfterExpanding;
                if (original != null) {
                    originalId = original.playlistId;
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after the expand. A null filename passes
                    // this check, and savePlaylist then rejects it with ERROR_SAVING and an error
                    // broadcast that has neither a filename nor an id.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }

                    // A cancel that arrived before expansion starts skips the work and reports the
                    // original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.playlistId);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander is stored in the field before expand runs, so a cancel
                            // from onStartCommand or onDestroy can reach it while it works.
                            expander = new PlaylistExpander(original.playlistId, original.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                                expander.sourceUrl = original.sourceUrl;
                                expander.sourceName = original.sourceName;
                                expander.sourceType = original.sourceType;
                                expander.sortOrder = original.sortOrder;
                                p = expander.expand(
                                        filesArray, titlesArray, descriptionsArray, trackTypesArray
                                ).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // This check runs after expand returns, so a cancel made during the expansion
                // discards whatever was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }

                // Order on success: the status becomes EXPANDED, AudioService is told, and the
                // broadcast replaces currentPlaylist. The optional save comes last, so the status
                // stored at the end is SAVED or ERROR_SAVING rather than EXPANDED.
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    broadcastExpandedPlaylist(original.playlistId, p);
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    // p is also null here when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);

                }

            } else if (SAVE_ACTION.equals(action)) {

                // Writes whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);

            } else if (CANCEL_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist or null. On null, the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed storage returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the read, so the age is measured from when the load
                // began.
                long currentTimeMilliSecs = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled()) {
                    return null;
                }
                if (storage.hasFailed()) {
                    return null;
                }
                long ageMilliSecs = currentTimeMilliSecs - storage.lastModified;
                // A positive max age rejects files older than the limit and files stamped in the
                // future. For example, a limit of 86,400,000 ms with a file modified 90,000,000 ms
                // ago gives STALE. A limit of 0 or less skips the check.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh playlist is built and handed to AudioService. currentPlaylist is
                // set later, in broadcastPlaylistLoaded.
                p = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Any outcome other than a completed save falls through to ERROR_SAVING and an error
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the storage field, so onDestroy sees this save. onDestroy leaves it
            // running because the status is SAVING.
            storage = new PlaylistStorage(p);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced before the broadcast is sent, so getCurrentPlaylist
            // already returns it when the broadcast goes out.
            currentPlaylist = p;

            broadcast.putExtra(EXTRA_FILENAME , filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID , p.playlistId);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME , filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Writes the status to the field and to private preferences under the key STATUS. commit is
     * synchronous, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusPreferences =
                getSharedPreferences(PREFERENCES_NAME,
                        ContextWrapper.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusEditor = statusPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }
    /**
     * Reads the persisted status, so it reflects the last job of any instance, even after the
     * service has stopped. It returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPreferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                        ContextWrapper.MODE_PRIVATE);
        if (statusPreferences != null) {
            if (statusPreferences.contains("STATUS")) {
                String statusString =
                        statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.LOADING ||
                st == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return (st == PlaylistStatus.SAVING ||
                st == PlaylistStatus.EXPANDING);
    }
    private void broadcastExpandedPlaylist(String originalPlaylistId, Playlist p) {
        if (p != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = p;

            broadcast.putExtra(EXTRA_PLAYLIST_ID , p.playlistId);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME , filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The status is always included. The filename and playlist id are added only when they are
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME , filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID , playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * A max age of 0 turns off the staleness check, so a load from this intent accepts a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent in = new Intent(LOAD_ACTION, null,
                context, Audio570004_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return in;
    }


    /**
     * Action and broadcast names are this prefix plus a suffix. For example, LOAD_ACTION is
     * com.example.audioapp.Audio570004.PlaylistManager.action.LOAD.
     */
    public static String getPrefix() {
        return PACKAGE_PREFIX + "Audio570004.PlaylistManager" + ".";
    }
 
    private static final String PACKAGE_PREFIX = "com.example.audioapp.";

    private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "Audio570004.PlaylistManager";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
 
    /**
     * These call getPrefix during class initialization. That works because PACKAGE_PREFIX is a
     * compile-time constant and is already set.
     */
    private static final String LOAD_ACTION = getPrefix() + "action.LOAD";
    private static final String SAVE_ACTION = getPrefix() + "action.SAVE";
    private static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
    private static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";

    /**
     * For example, this gives com.example.audioapp.PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
}
