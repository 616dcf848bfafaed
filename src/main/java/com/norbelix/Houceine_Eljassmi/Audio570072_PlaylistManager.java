/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by the intent action, and reports each outcome through local broadcasts. A
 * static current playlist is shared with callers: a successful load or expand replaces it before
 * its broadcast goes out, and SAVE and EXPAND read it. Each step writes its PlaylistStatus to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding. A CANCEL intent is acted on in onStartCommand on the
 * main thread, flagging the running storage or expander while the worker is still busy.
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
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audio570072_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; callers seed it with setCurrentPlaylist
     * before sending EXPAND or SAVE, and the loaded and expanded broadcasts overwrite it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        Audio570072_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also mirrors it into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and polled by the worker during LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Holds the storage of the latest load or save and is replaced on each call, so a cancel
     * reaches whichever one is in flight.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Obtained in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

// <editor-fold defaultstate="collapsed" desc="StartServiceHelper Methods">

    public static String getActionPrefix() {
        // Every action name and the error broadcast name are built from this prefix, so changing
        // it renames them all; onStartCommand and onHandleIntent compare against literal strings
        // that must still match the result.
        return
            "com.example.audioapp.Audio570072.PlaylistManager.";
    }

// </editor-fold> // StartServiceHelper Methods

// <editor-fold defaultstate="collapsed" desc="IntentService Lifecycle">

    public Audio570072_PlaylistManager() {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Audio570072_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // When status is SAVING the storage is left alone so a write under way can finish;
        // otherwise a load or save still running is given the CANCELLED stop reason.
        if (      (this.status != PlaylistStatus.SAVING)
            &&    (this.storage != null)
            &&  (    (storage.isLoading())
                ||  (storage.isSaving())    )
                ) {
            storage.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
        }
        // An expander that is pending or still running is cancelled so a worker still inside
        // expandPlaylist sees isCancelled and reports CANCELLED_EXPANDING.
        if (    (this.expander != null)
            &&  (    (expander.isPending())
                ||  (expander.isRunning())    )
            ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel takes
     * effect at once instead of waiting behind queued intents.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // The onStartCommand override invokes the default implementation in order to
        // attach the intent to a hidden queue and allow the service to eventually stop
        // itself.
        if (    (intent != null)
            &&  ("com.example.audioapp.Audio570072.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction()))
            ) {
            // The flag stops an EXPAND that has not started expanding yet and makes a LOAD report
            // cancellation once loadPlaylist returns.
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.stopReason = Playlist.PlaylistStorage.StopReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued; onHandleIntent treats
            // it as a no-op.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if      ("com.example.audioapp.Audio570072.PlaylistManager.action.LOAD"
                            .equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // Use 86400000 (the number of milliseconds in a day) as the default maxAge
                long maxAge = intent.getLongExtra(
                        "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // An absent or empty filename is rejected before any storage is created; the error
                // broadcast then carries ERROR_LOADING and, when the name is null, no filename
                // extra.
                if (    (filename == null)
                        ||  ("".equals(filename))    ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is judged after loadPlaylist returns, from the service flag or
                    // a cancelled storage or expander, and it wins over any playlist that was
                    // read.
                    if (    (cancelled)
                            ||  (    (storage != null)
                            &&  (storage.isCancelled())    )
                            ||  (    (expander != null)
                            &&  (expander.isCancelled())    )    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, missing and unreadable files; the NOT_LOADED
                        // broadcast tells them apart through the status name set inside
                        // loadPlaylist.
                        if (playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
            } else if
                  ("com.example.audioapp.Audio570072.PlaylistManager.action.EXPAND"
                          .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so a caller must set it, through
                // setCurrentPlaylist or an earlier load, before sending the intent.
                Playlist sourcePlaylist = this.currentPlaylist;
                Playlist expandedPlaylist = null;
                String sourcePlaylistId = null;

                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.playlistId;

                    // Each missing extra leaves its resource id at 0.
                    int filesResId = intent.getIntExtra(
                                    Audio570072_PlaylistManager.EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                                    Audio570072_PlaylistManager.EXTRA_TITLES_RES_ID,
                            0);
                    int descsResId = intent.getIntExtra(
                                    Audio570072_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                                    Audio570072_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(
                            Audio570072_PlaylistManager.EXTRA_FILENAME);
                    // save is true when SAVE_AFTER_EXPANDING is set and the filename is not the
                    // empty string; a null filename still yields true, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save =
                            (    ("".equals(filename) == false  )
                            &&   (  intent.getBooleanExtra(
                                        "com.example.audioapp"
                                                + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false    )    )    );

                    // A cancel that arrived before expansion started ends the request here without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        expandedPlaylist = expandPlaylist(sourcePlaylist,
                                filesResId, titlesResId, descsResId, trackTypesResId);
                    }
                    // A cancel during expansion takes precedence over any playlist that expand
                    // returned.
                    if    (    (expander != null)
                            &&  (expander.isCancelled())
                            )    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast. The
                        // broadcast then replaces currentPlaylist with the expanded one, and the
                        // save that follows writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // Saving happens after the broadcast, so receivers learn of the expansion
                        // even if the save later fails.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if
                  ("com.example.audioapp.Audio570072.PlaylistManager.action.SAVE"
                          .equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever static playlist is current; a null playlist or a missing
                // filename reaches the error branch of savePlaylist.
                Playlist playlist = this.currentPlaylist;
                String filename = intent.getStringExtra(Audio570072_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if
              ("com.example.audioapp.Audio570072.PlaylistManager.action.CANCEL"
                      .equals(action)) {
                // This action is handled separately.  See onStartCommand above.
            }
        }
    }

// </editor-fold> // IntentService Lifecycle

// <editor-fold defaultstate="collapsed" desc="Helpers">

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new storage per load replaces any earlier one, so onDestroy and a CANCEL act on this
        // load.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // now is taken before reading so the time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (    (!storage.isCancelled())
                    &&  (!storage.hasFailed())
                        ) {
                    // Example: with the default maxAge of 86400000 and a file last modified
                    // 90000000 ms before now, the age exceeds maxAge and the result is STALE; a
                    // lastModified later than now gives a negative age, also STALE. A maxAge of 0
                    // or less skips the check and accepts any age.
                    long playlistAge = now - storage.lastModified;
                    if (    (maxAgeMilliseconds > 0)
                        &&  (    (playlistAge < 0)
                            ||  (playlistAge > maxAgeMilliseconds)    )
                            ) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh playlist
                        playlist = storage.getPlaylist(this);
                        // Only this branch sets a playlist, so a STALE file returns null and
                        // AudioService is not told about it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads four string arrays from resources, hands them with the source playlist's id, name and
     * location fields to an expander, and returns the built playlist, or null when resources are
     * unavailable.
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist,
            int filesResId, int titlesResId, int descsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        Resources resources = getResources();
        if (resources != null) {
            // Assigned to the field before expanding so a CANCEL or onDestroy on the main thread
            // can cancel it mid-run.
            expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.sourceName);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.rootDir = sourcePlaylist.rootDir;
                expander.rootUri = sourcePlaylist.rootUri;
                expander.pathPrefix = sourcePlaylist.pathPrefix;
                expander.fileExtension = sourcePlaylist.fileExtension;
                expandedPlaylist = expander.expand(
                                files,
                                titles,
                                descriptions,
                                trackTypes
        ).build();
            }
        }

        return expandedPlaylist;
    }

    /**
     * Serves both SAVE and EXPAND with saving; a null playlist, a null or empty filename and an
     * IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (    (playlist == null)
            ||  (filename == null)
            ||  ("".equals(filename))    ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again here because the EXPAND path reaches this method with status
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field while status is SAVING, so onDestroy leaves this write alone.
            this.storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast carries only the filename, not a playlist id.
                    Intent broadcast =
                          new Intent(
                                  Audio570072_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        Audio570072_PlaylistManager.EXTRA_FILENAME,
                                     filename);
                    this.broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step; the
     * broadcasts read the field, so setStatus must come before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences storedVariables = getSharedPreferences(
                Audio570072_PlaylistManager.TAG_STORED_VARIABLES,
                MODE_PRIVATE);
        if (storedVariables != null) {
            final SharedPreferences.Editor editor = storedVariables.edit();
            if (editor != null) {
                editor.putString(Audio570072_PlaylistManager.TAG_STATUS, status.name());
                // commit writes synchronously, so once it returns a getStatus call elsewhere in
                // the process sees the new value.
                editor.commit();
            }
        }
    }

// </editor-fold> // Helpers

// <editor-fold defaultstate="collapsed" desc="Public Service Helpers">

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored under this preferences name yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences storedVariables = contextWrapper.getSharedPreferences(
                Audio570072_PlaylistManager.TAG_STORED_VARIABLES,
                MODE_PRIVATE);
        if (    (storedVariables != null)
            &&  (storedVariables.contains(Audio570072_PlaylistManager.TAG_STATUS))
                ) {
            // The string is written by setStatus with status.name(), so valueOf turns it back into
            // the same constant; the UNKNOWN default is not reached because contains was checked
            // first.
            status = PlaylistStatus.valueOf(
                        storedVariables.getString(Audio570072_PlaylistManager.TAG_STATUS,
                                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * The stored status persists after a request ends, so these helpers report the last step
     * recorded, not whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                        ||  (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                        ||  (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The maxAge of 0L turns off the staleness check in loadPlaylist, so a saved file that reads
     * without error loads as FRESH whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent (Audio570072_PlaylistManager.ACTION_LOAD, null,
                                                    context, Audio570072_PlaylistManager.class);
        intent.putExtra(Audio570072_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio570072_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

// </editor-fold> // Public Helpers

// <editor-fold defaultstate="collapsed" desc="Broadcasts">

    // This block defines the actions the service can handle.
    public static final String ACTION_LOAD =
                Audio570072_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
                Audio570072_PlaylistManager.getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE =
                Audio570072_PlaylistManager.getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL =
                Audio570072_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // This block defines the action names used for broadcasting.
    public static final String AUDIO570072_PLAYLIST_MANAGER =
                "com.example.audioapp.Audio570072.PlaylistManager";
    /**
     * Built from the base name plus a dot, these names take the same form as BROADCAST_ERROR,
     * whose prefix already ends in a dot.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
                    AUDIO570072_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
                    AUDIO570072_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
                    AUDIO570072_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            AUDIO570072_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
                Audio570072_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // This block contains the values for constants used for broadcasting intent actions
    public static final String EXTRA_FILENAME =
                "com.example.audioapp.PlaylistManager.extra.FILENAME"; // String
    private static final String EXTRA_PLAYLIST_ID =
                "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID"; // String
    private static final String EXTRA_STATUS =
                "com.example.audioapp.PlaylistManager.extra.STATUS"; // String

    // This block contains the keys for the resource ids used to expand a playlist
    public static final String EXTRA_FILES_RES_ID =
                "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID"; // int
    public static final String EXTRA_TITLES_RES_ID =
                "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID"; // int
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
    public static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int

    /**
     * Only createLoadIntent uses this constant; onHandleIntent reads the same key as a literal
     * string.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
                "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long

    /**
     * Name of the preferences file that holds the persisted status, shared by setStatus and
     * getStatus.
     */
    private static final String TAG_STORED_VARIABLES =
                "com.example.audioapp.Audio570072.PlaylistManager";
    private static final String TAG_STATUS = "STATUS";

    /**
     * currentPlaylist is replaced before sending so a receiver calling getCurrentPlaylist sees the
     * loaded playlist; playlist must be non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent(Audio570072_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Audio570072_PlaylistManager.currentPlaylist = playlist;
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_FILENAME,
                    filename);
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.playlistId);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for a LOAD that finished without a playlist and without cancellation; the status extra
     * names the reason, such as STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent(Audio570072_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_STATUS,
                this.status.name());
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_FILENAME,
                    filename);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Same order as broadcastPlaylistLoaded: the static playlist is swapped before receivers hear
     * of it, and no filename is included.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent(Audio570072_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Audio570072_PlaylistManager.currentPlaylist = playlist;
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlist.playlistId);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra reflects the most recent setStatus, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent(Audio570072_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_FILENAME,
                        filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio570072_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

// </editor-fold> // Broadcasts

}
