/*
 * Runs a music player screen: a list of tracks, player controls and dialogs with track details,
 * while playback happens in a bound AudioService and downloads in an AudioCacheService that is
 * both started and bound. onCreate builds the views and then either builds the playlist straight
 * from resource arrays or asks Audio570024_PlaylistManager to load or expand it. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of those
 * steps. The playlist manager returns its results through its static current playlist plus a
 * broadcast, which PlaylistManagerReceiver turns into a new playlist, a refreshed list and a
 * service update. Player state comes back the same way through AudioServiceReceiver, and a
 * self-rescheduling runnable moves the seek bar once a second while a track plays.
 */
package com.norbelix.Houceine_Eljassmi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why refreshPlaylistView passes this activity three times
 * when it builds the adapter.
 */
public class Audio570024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the color has not been resolved yet; onCreate fetches it from AppInfo once, and the
     * share code passes it to AppInfo.getAppName when it builds fallback text.
     */
    int accentColor = -1;

    /**
     * Tint for the controls that are always on (play, pause, prev, next, both time labels) and for
     * shuffle or repeat while they are on; the starting value stays only until applyColorTheme
     * runs at the end of onCreate.
     */
    private int activeTintColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are off; applyColorTheme derives it from the active
     * tint through the toolbar theme.
     */
    private int inactiveTintColor = 0xDFFFFFFF;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list shown in the RecyclerView. Depending on the path it is built in onCreate, replaced
     * by the loaded or expanded playlist from the manager, or replaced by the service's own copy
     * in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether the title may be
     * replaced or cleared.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources contain entries that need expanding; it selects manager-based
     * loading and saving over building the playlist directly, and it is saved across recreation so
     * a restore does not recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate; while true, refreshPlaylistView or onServiceConnected starts track 0 once
     * and then clears it.
     */
    private boolean startPlaybackPending;
    // Track to play automatically, passed in the AutoPlayTrack extra
    private int autoPlayTrack = -1;
    // Sound type and track index waiting for a runtime permission
    private int pendingPermissionRequest = -1;
    /**
     * A value of -1 in either field means that no sound request is waiting; onActivityResult
     * continues only when both fields hold values.
     */
    private int pendingPermissionAction = -1;
    // Status icon for playlist refresh
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner when it finds this flag, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker, passing this activity and the
        // literal "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class gets the parent class names from a string-array resource rather than from
        // code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio570024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo;
        Intent intent;
        String savedTitle;

        super.onCreate(savedInstanceState);

        // Must be set here, before onStart, because onStart registers every receiver through this
        // manager and onStop unregisters them through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio570024_activity_title);

        // Inflate the music controls from their ViewStub
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // After the first inflate the stub leaves the hierarchy, so on later lookups findViewById
        // returns null and this block is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one forced
            // by the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View myView = stub.inflate();
            if (myView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The two buttons are cached in fields so that updatePlayPauseButtons can switch their
        // visibility without repeated lookups; the null checks let a layout without them still
        // load.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter the size of the list view itself,
        // so it can skip a full layout on updates.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only while the value is still -1, so a value that has already been set is not
        // fetched again.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when a track info dialog was open or a metadata fetch was pending before
        // recreation; it drops the playlist max age to 0 below.
        showInfo = false;

        // Restores the values written by onSaveInstanceState under the same keys; a fresh start
        // skips this block and keeps the field defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (this.showingTrackInfo) {
                showInfo = true;
            }
            // Restores the value reported by the last failed stream metadata fetch;
            // isDifferentFromLastHtml compares a stream's uri against it to skip a repeat fetch.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means dialog 3 was fetching for it; when the managed dialog is
            // restored, onPrepareDialog starts the fetch for it again.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Goes through setTrackTitleText so that statusText and the title view both get the
            // restored text.
            savedTitle = savedInstanceState.getString("StatusText");
            if (savedTitle != null) {
                this.setTrackTitleText(savedTitle);
            }
            // These three flags must be restored before the playlist branch below, which reads
            // showingTrackInfo and may overwrite needRefresh and playlistExpandable.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        if (intent != null) {
            // -1 is the default when the extra is absent, and refreshPlaylistView and
            // onServiceConnected treat -1 as "no track to start".
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared on create, so a recreated activity does not start track 0 by itself.
        this.startPlaybackPending = false;

        // When the manager is idle, the playlist is set up here. When a load or expansion from
        // before recreation is still running, its broadcast will deliver the playlist instead.
        if (!Audio570024_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checks the type and file arrays for tracks that must be expanded; the result selects
            // between manager-based loading and building the playlist directly.
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio570024_track_types, R.array.Audio570024_track_files);
            if (this.playlistExpandable == true) {
                this.needRefresh = true;
                // Passed as the maximum age of the saved playlist file: one day, which is
                // 86,400,000 ms, in the normal case, and 0 whenever a track info dialog was
                // showing or pending.
                long expiryMillis = !this.showingTrackInfo && !showInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(expiryMillis);
            }
            else {
                // A playlist without expandable tracks is built in place from the four resource
                // arrays, using the stored shuffle and repeat modes, so no manager round trip is
                // needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage key is used in expandPlaylist, so both ways of building the
                // playlist refer to the same stored data.
                expander.storageKey = "Audio570024/playlist_1009872_841869_570024";
                expander = expander.withResources(this, R.array.Audio570024_track_files, R.array.Audio570024_track_titles, R.array.Audio570024_track_descriptions, R.array.Audio570024_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                // The activity class name serves as the playlist id, and the ringtone, download
                // and sameAs paths carry that id.
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                // Creates the adapter on this first call; the audio service is usually not bound
                // yet, so any autoplay waits for onServiceConnected.
                this.refreshPlaylistView();

            }
        } // End of if statement
        else {
            // After recreation playlistExpandable already came from the bundle; only a fresh start
            // with the manager busy computes it again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio570024_track_types, R.array.Audio570024_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // Shows the spinner for an expansion that is still running, or defers it through
            // startProgressWhenReady until the menu exists.
            if (Audio570024_PlaylistManager.isExpanding(this) == true) {
                this.startRefreshAnimation();
            }

        }

        // Set so volume keys affect music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content layout here and again in onDelayedAdLoad.
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Records the current screen rotation in displayRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply the default tint colors taken from the toolbar theme
        this.applyColorTheme(-1);
    }

    // Applies the tint colors to the player controls; -1 takes the color from the toolbar theme
    private void applyColorTheme(int highlightColor) {
        ImageView imageView;

        // With -1, the active tint is the control color of the toolbar theme, and it stays at its
        // previous value when the theme attribute resolves to 0; any other value is used directly,
        // for example the highlight passed by onToolbarSwatchReady.
        if (highlightColor == -1) {
            int theme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeTintColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, theme));
            }
        }
        else {
            this.activeTintColor = highlightColor;
        }
        // The inactive tint starts equal to the active one, so with no toolbar theme both states
        // look the same.
        this.inactiveTintColor = this.activeTintColor;

        // The inactive tint is derived from the active tint through the toolbar theme, so it
        // follows whichever active tint was chosen above.
        int theme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), this.activeTintColor);
        }

        // Each lookup is null-checked, so layouts that lack some controls still work.
        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later switch them to the active tint when their mode is on.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTintColor);
        }
    }

    // Called when the toolbar swatch colors are ready
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {

        // A swatch color of -1 leaves the background unchanged
        if (swatchColor != -1) {
            // Kept in a field as well as applied to the controls bar.
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // Runs even when the swatch is -1, so a highlight color alone still retints the controls.
        this.applyColorTheme(highlightColor);
    }

    private static String getEventName() {
        // Gives "audio_event", the lower-cased type name plus a suffix.
        String name = "Audio".toLowerCase();
        return name+"_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so that a change made elsewhere is picked up when the screen
        // returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound only becomes true in onServiceConnected, so bindingRequested stops a second
        // bindService while the first one is still connecting.
        if (this.serviceBound == false && this.bindingRequested == false) {
            this.bindingRequested = true;
            Intent startIntent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later through playerConnection.
            this.bindService(startIntent, this.playerConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads go on after this screen
        // stops.
        if (this.cacheServiceBound == false) {
            Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheIntent);
            // The same intent is used to start and to bind, so the service is created once and
            // survives the unbind in onStop.
            this.bindService(cacheIntent, this.cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so every start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listens for the two outcomes that SetRingtoneService broadcasts after setAsSound starts
        // it.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listens for load, save, expand and error results of Audio570024_PlaylistManager; the
        // action names contain this activity's name, so results meant for other playlists do not
        // arrive here.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the bind completes; with no service it shows the idle state, and
        // onServiceConnected calls it again once the service arrives.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that go through the manager are refreshed on return: EXPANDED triggers a
        // new expansion, SAVED triggers a load with a one-day max age, and any other status is
        // left alone.
        if (this.playlistExpandable == true) {
            AdHelper.reset();
            PlaylistStatus status = Audio570024_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long expiryMillis = DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(expiryMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do here
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and current track in the preferences,
        // even when the process is later killed without onStop.
        this.savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change, and
        // the flag is cleared here.
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding; expansion is
        // started with SAVE_AFTER_EXPANDING, so it writes the file itself.
        if (this.playlistExpandable == true) {
            // Checking first keeps a second save from overlapping one that is still running.
            if (Audio570024_PlaylistManager.isSavingOrExpanding(this) != true) {
                this.savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound below; a cancelled task skips its adapter
        // update in onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart() binds again. A bind still connecting, or one
        // whose service disconnected, is let go of too.
        if (this.serviceBound == true || this.bindingRequested == true) {
            // Unbinding is done even while the bind is still pending, so a connection that arrives
            // late is not left registered.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        // Only the binding is released; the cache service was also started in onStart, so it keeps
        // running.
        if (this.cacheServiceBound == true) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are dropped so the next calls look them up again; updatePlayerUi also treats
        // a null trackTitleText as a cue to refresh the title from the service.
        this.trackTitleText = null;
        this.seekBar = null;

        // The menu item may be rebuilt before the next start, so the spinner and its deferred flag
        // are cleared here.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled so that its callback cannot post dialog work for a
        // destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        // audioService survives onStop so a restart can use it before the rebind; it is dropped
        // only here.
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag to show if configuration is changing
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate treats its presence as an open track info
        // dialog.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Saved even when null, so a restore starts with the same value.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is open; otherwise
        // the restored value is 0 through the default in onCreate.
        if ((this.showingTrackInfo == true) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Restored in onCreate through setTrackTitleText, which also updates the title view.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Intent that asks the playlist manager to expand the playlist
        Intent expandIntent = new Intent("com.example.audioplayer.Audio570024.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio570024_PlaylistManager.class);
        // The shell playlist uses the same storage key and modes as in onCreate but no resource
        // arrays; it goes to the manager through its static slot, and the resource ids travel as
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio570024/playlist_1009872_841869_570024";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Playlist expanding = expander.build();
        // Must be stored before startService, because the service may run before this method
        // returns.
        Audio570024_PlaylistManager.setCurrentPlaylist(expanding);

        // These four ids must name the same arrays used in onCreate, so that expansion and direct
        // building read the same track data.
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570024_track_files);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570024_track_titles);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570024_track_descriptions);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570024_track_types);
        // Load, save and expand all use this file name; if one of them changes, the others must
        // change with it.
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio570024_playlist.json");
        // Makes the manager save after expanding, which is why onStop skips its own save while
        // isSavingOrExpanding is true.
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        this.startRefreshAnimation();
    }

    // Starts the refresh indicator, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        // refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item; until then
        // the flag defers the spinner, and the flag is saved with the instance state.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    // Stops the refresh indicator
    private void stopRefreshAnimation() {
        // Clearing the action view brings back the normal refresh icon.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        // Cleared in both branches, so a deferred start cannot revive the spinner after a stop.
        this.startProgressWhenReady = false;
    }

    // Asks the Audio570024_PlaylistManager to load the saved playlist
    private void loadPlaylist(long expiryMillis) {

        Intent plIntent = new Intent("com.example.audioplayer.Audio570024.PlaylistManager.action.LOAD", null, this, Audio570024_PlaylistManager.class);
        plIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio570024_playlist.json");
        // A saved file older than this age is treated according to the manager; the answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
        // playlist.
        plIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        this.startService(plIntent);
    }

    // Asks the Audio570024_PlaylistManager to save the current playlist
    private void savePlaylist() {
        Intent plIntent = new Intent("com.example.audioplayer.Audio570024.PlaylistManager.action.SAVE", null, this, Audio570024_PlaylistManager.class);
        plIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio570024_playlist.json");
        // Put in the manager's static slot before the service starts, which is how the manager
        // receives the playlist to save.
        Audio570024_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(plIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Audio570024.getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        SharedPreferences prefs;
        int scrollPos;

        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context menu listener; later calls only swap the playlist so the existing adapter and
        // its rows stay in place.
        if (this.recyclerView.getAdapter() == null) {
            // Create and set the adapter and listener
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio570024);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Does nothing until the cache service is bound; cacheConnection calls syncCache again
        // once it connects.
        this.syncCache();

        // Get the preference for scroll position and restore it
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; a first run gets 0, the top of the list.
            scrollPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Autoplay needs both the playlist and the service; if either is missing,
        // onServiceConnected performs the same step later.
        if (this.playlist != null && this.audioService != null) {
            boolean autoStart;

            if (this.autoPlayTrack >= 0) {
                // Example: with autoPlayTrack 3, a stopped service starts track 3, and a service
                // paused on another playlist also starts track 3; a service paused on this
                // playlist is left paused, and a service that is playing is left playing.
                boolean playingPlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                // Starts when the service is stopped, or when it is paused on another playlist. A
                // pause on this same playlist is not overridden.
                autoStart = (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist));
                if (autoStart == true) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent extra is acted on once
                // only.
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method ends here, which also skips the reset below.
                if (this.startPlaybackPending == false) {
                    return;
                }
                boolean playingPlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                autoStart = (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist));
                if (autoStart == true) {
                    this.playTrack(0);
                }
            }
            // Cleared after any attempt, so the pending start happens at most once.
            this.startPlaybackPending = false;
        }
    }

    private void playTrack(int index) {

        PlaylistAdapter adapter;
        AudioItem item;

        // The index is applied to the playlist first, so the service sees the new current track
        // when it receives the playlist below.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter; when the adapter has no item at the index, nothing
        // is sent to the service.
        adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                // Set the player's playlist
                this.audioService.setPlaylist(this.playlist);
                // This is the same startIndex and auto-start reset that every path handing this
                // playlist to the service performs.
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
                // The service does the playing; this activity only learns about the result through
                // AudioServiceReceiver broadcasts.
                this.startService(playIntent);

                // Dropping the title view makes the next updatePlayerUi take the new title from
                // the service.
                this.trackTitleText = null;

                if (this.serviceBound == false) {
                    // Marked before bindService so that onStart does not issue a second bind while
                    // this one is connecting.
                    this.bindingRequested = true;
                    // The play intent doubles as the bind intent.
                    this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // While bound, the UI is refreshed at once; when not bound, onServiceConnected
                    // refreshes it instead.
                    this.updatePlayerUi();
                }
            } // End of if statement
        } // End of if statement
    } // End of method

    // Gets a handle to the shared preferences for this activity
    private SharedPreferences getAppPrefs() {
        String name;

        // A fixed preferences name rather than getPreferences, so the stored shuffle and repeat
        // modes do not depend on this activity's class name.
        name = "com.example.audioplayer.AudioActivity";
        return this.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Sets the repeat mode for the player and updates the repeat icon
    // If a message is supplied, it is shown as a toast
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The mode is applied to the service, then to the playlist, then to the icon, and finally
        // stored under REPEAT_MODE as the enum name that getRepeatMode reads back.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        // Save repeat mode as preference
        prefs = this.getAppPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                String repeatModeStr = repeatMode.name();
                editor.putString("REPEAT_MODE", repeatModeStr);
                // commit writes synchronously, so a getRepeatMode call right after, as in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; the toolbar toggle passes a message, which is
        // toasted.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setShuffleMode(Playlist.Mode shuffleMode, String message) {

        // This playlist is shuffled right away when SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field and does not reorder anything.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.Mode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode; it is shuffled only when it does not match
        // this playlist, or when there is no local playlist to compare against.
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.Mode.SHUFFLE) {
                if (this.playlist != null) {
                    if (p.matches(this.playlist) == false) {
                        p.shuffle();
                    }
                }
                else {
                    p.shuffle();
                }
            }
        }

        // The icon is updated even when neither playlist exists, so the toggle still shows the
        // stored choice.
        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeStr = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeStr);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Enum valueOf never returns null, so the fallbacks below run only when getAppPrefs
        // returns null; a stored name that no longer exists in the enum throws
        // IllegalArgumentException.
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            // OFF is the default for a first run, because nothing has been stored yet.
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getFallbackRepeat();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Gets the shuffle mode from the saved preferences, falling back to the playlist,
    // then the service, then sequential playback
    private Playlist.Mode getShuffleMode() {
        Playlist.Mode shuffleMode = null;

        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            // As in getRepeatMode, SEQUENTIAL is the first-run default, and the fallbacks apply
            // only when there are no preferences.
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name());
            shuffleMode = Playlist.Mode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getFallbackShuffle();
            }
            else {
                shuffleMode = Playlist.Mode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Saves current list position and playback state
    private void savePlaybackState() {
        int currentPos;
        int trackIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Without a layout manager nothing is saved, not even the player state.
        if (this.layoutManager != null) {
            // NO_POSITION (-1) means that no row is fully visible, and it is stored as 0.
            currentPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPos == RecyclerView.NO_POSITION) {
                currentPos = 0;
            }

            // Store current list scroll position in persistent preferences if possible
            prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    // listIndex is the key that refreshPlaylistView reads back to restore the
                    // scroll position.
                    editor.putInt("listIndex", currentPos);

                    // Also store the player state and the current track
                    if (this.playlist != null) {
                        // The enum name of the player state and the current index are stored next
                        // to the scroll position in the same commit.
                        editor.putString("playerState", this.playlist.playerState.name());
                        trackIndex = this.playlist.currentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and this playlist both exist and sameAs matches; the seek
        // bar, the play and pause buttons, prev and next, and every AudioServiceReceiver broadcast
        // depend on this check.
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (this.playlist.sameAs(servicePlaylist) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists that can be refreshed; a spinner that was
        // requested earlier starts now that the item exists.
        if (this.needRefresh == true) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady == true) {
                this.startRefreshAnimation();
            }
        }
        else {
            // Nulled so that startRefreshAnimation and stopRefreshAnimation skip the removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu items are recomputed from the preferences each time the menu opens,
        // so they follow changes made with the toolbar toggles.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            // Check whether shuffle mode should be on or off
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                int idItem = (this.getShuffleMode() == Playlist.Mode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItemInfo = submenu.findItem(idItem);
                if (menuItemInfo != null) {
                    menuItemInfo.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // Check the item matching the current repeat mode
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int idItem;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any mode not listed here check the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        idItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idItem = R.id.repeat_mode_all;
                        break;
                    default:
                        idItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItemInfo = submenu.findItem(idItem);
                if (menuItemInfo != null) {
                    menuItemInfo.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String action;
        boolean result = false;

        // result stays false for unhandled ids and for choices whose precondition fails, and the
        // base class then handles the item.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the new list arrives, so refreshPlaylistView
                // can restore it afterwards.
                this.savePlaybackState();
                this.expandPlaylist();

                Audio570024.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat choices act only when a playlist exists; otherwise the item goes on to
            // the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle choices leave result false, so the item is also passed to the base class
            // after the mode changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.Mode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent; without a bound service nothing happens, but
            // the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    action = this.audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                result = true;
                break;
            // Example: with the service on "Song" at uri U, the text is the listening_to string
            // filled with "Song", then a space and U; with no service track, the current playlist
            // item is described by describeTrack.
            case R.id.share:
                String title = "";

                if (this.audioService != null && this.audioService.hasTrack() == true) {
                    String nowPlaying = this.audioService.getTitle();
                    // A title equal to the no_track placeholder is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(this.getString(R.string.no_track)) == false) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri() == true) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    title = this.describeTrack(this.playlist.currentItem());
                }

                // When nothing else was found, the share text names the app instead of a track.
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(sendIntent);

                result = true;
                break;
        }

        // Only unhandled ids fall through to the base class.
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;

        // An invalid index or a missing playlist adds nothing, so no menu is shown for that row.
        if (this.playlist == null || this.playlist.isValidIndex(trackIndex) == false) {
            return;
        }

        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the track index that onContextItemSelected reads back.
        item = this.playlist.itemAt(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasCellularRadio reports a phone radio.
        if (this.ringtoneMenuEnabled == true && this.hasCellularRadio() == true) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled == true) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled == true) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled == true) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // Respond when user makes selection from context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem myItem;
        Intent intent;

        // Get the index into the list (stored in the item ID)
        int trackIndex = item.getItemId();

        // -1 is not a track index, so such items go to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 each check WRITE_SETTINGS first, then storage permission, then call
        // setAsSound; the group number also serves as the permission request code.
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (this.ringtoneMenuEnabled == true) {
                    if (this.canWriteSettings() == true) {
                        this.requestStorageAndSet(1, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            case 2: // Set notification sound
                if (this.notificationMenuEnabled == true) {
                    if (this.canWriteSettings() == true) {
                        this.requestStorageAndSet(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (this.alarmMenuEnabled == true) {
                    if (this.canWriteSettings() == true) {
                        this.requestStorageAndSet(3, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            // Sharing a row uses describeTrack, and when the description is empty it falls back to
            // the app name.
            case 4: // Share
                if (this.shareMenuEnabled == true) {
                    String trackDescription = "";
                    intent = null;
                    if (this.playlist != null) {
                        myItem = this.playlist.itemAt(trackIndex);
                        if (myItem != null) {
                            trackDescription = this.describeTrack(myItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download first, then play: the cache service fires the play PendingIntent when the
            // download is done.
            case 11: // Download the item and play it when done
                if (this.playlist != null) {
                    myItem = this.playlist.itemAt(trackIndex);
                    // Live streams and items without a source cannot be cached, so they are
                    // skipped.
                    if (myItem != null && myItem.hasSource() == true && myItem.source.isLive() == false) {
                        // Generate a reference code for this item's play intent
                        int itemReferenceCode = IdGenerator.next();
                        // Taken as a local copy so that the id and title placed in the intent
                        // belong to the playlist that was current at selection time.
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = myItem.title;

                        // Pass track index and player type to service
                        Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                        // The playlist id lets the service match the later play request to this
                        // playlist.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        // Pass prefix of playlist manager shared preferences name to receiver
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio570024_PlaylistManager.getActionPrefix());

                        // The title is added only when it is not empty.
                        if (trackTitle != null && trackTitle.isEmpty() == false ) {
                            playIntent.putExtra("com.example.audioplayer.extra.TITLE", trackTitle);
                        }

                        // Attach an intent that reloads the playlist
                        Intent plIntent = Audio570024_PlaylistManager.createLoadIntent(this, "Audio570024_playlist.json");
                        // A fresh request code stops PendingIntent from returning an earlier one
                        // with an equal intent and code, whose extras would be the old ones.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), plIntent, 0);
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        // Intent sent when the download is done
                        PendingIntent downloadIntent = PendingIntent.getService(this, itemReferenceCode, playIntent, 0);

                        if (downloadIntent != null) {
                            // Use the bound cache service if there is one, otherwise start it
                            if (this.cacheService != null) {
                                // A bound service is called directly; the download PendingIntent
                                // is handed over so the service can start playback after the
                                // download.
                                this.cacheService.enqueueDownload(myItem.uri, false, true, downloadIntent);
                            }
                            else {
                                // Without a bound service the request is sent as a DOWNLOAD intent
                                // carrying the same uri and the same play PendingIntent.
                                Intent cacheServiceIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", myItem.uri);
                                cacheServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", downloadIntent);
                                this.startService(cacheServiceIntent);
                            }

                            Audio570024.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            // Unable to ask for service to play item, so display an error
                            String message = this.getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } // End of if statement
                } // End of if statement
                break;
            case 12: // Save the file to the cache (do not play)
                if (this.playlist != null) {
                    myItem = this.playlist.itemAt(trackIndex);
                    // The same live and source checks as for group 11; the file is cached without
                    // starting playback.
                    if (myItem != null && myItem.hasSource() == true && myItem.source.isLive() == false) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(myItem.uri);
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", myItem.uri);
                            cacheServiceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                            this.startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel the download
                // Cancelling needs the bound service; without it the choice does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    myItem = this.playlist.itemAt(trackIndex);
                    if (myItem != null) {
                        this.cacheService.cancelDownload(myItem.uri);
                    }
                }
                break;
            case 14: // Play the item
                // Groups 14 and 15 both start the chosen track through playTrack.
                this.playTrack(trackIndex);

                Audio570024.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15: // Play the item
                this.playTrack(trackIndex);

                Audio570024.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16: // Pause the item
                // Pause acts only when the service plays this playlist and the chosen row is its
                // current track; choosing any other row does nothing.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.sameAs(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrent(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);

                            intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 17: // Stop the item
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.sameAs(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrent(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);

                            intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 18: // Start at beginning
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;

                    // For the track that is playing now, the player seeks to 0 and its stored
                    // progress is cleared; for any other track only the stored progress is
                    // cleared, which needs the cache service.
                    if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(trackIndex), 0);
                            changed = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so rows show the new
                    // progress.
                    if (changed == true) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete the cached file
                if (this.playlist != null) {
                    myItem = this.playlist.itemAt(trackIndex);
                    if (myItem != null) {
                        if (this.cacheService != null) {
                            // Deleting goes to the bound service, or is sent as a DELETE intent
                            // when the service is not bound.
                            this.cacheService.deleteCache(myItem.uri);
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", myItem.uri);
                            this.startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 6: // Show track information
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.itemAt(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        this.pendingItem = selectedItem;
                        this.showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a check inside it stopped the action.
        return true;
    }

    // Requests storage permission, and sets the sound after it is granted
    // On entry, type is the type of sound to be set, and trackIndex is the index of the
    // track to be set.
    private void requestStorageAndSet(int type, int trackIndex) {

        // Set up for permission requests
        this.pendingPermissionRequest = type;
        // Both values are stored before any asynchronous request, so the dialog, permission and
        // settings callbacks know which sound to set for which track.
        this.pendingPermissionAction = trackIndex;

        // When storage permission is already granted, the sound is set at once and the pending
        // values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation first, a dialog is shown and the real request
            // is made only after the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener;
                DialogInterface.OnCancelListener cancelListener;
                String message;
                message = this.getString(R.string.file_save_permission_request);
                buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio570024.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio570024.this.pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal clears both pending values, so a later return from
                                // settings does not act on them.
                                Audio570024.this.pendingPermissionRequest = -1;
                                Audio570024.this.pendingPermissionAction = -1;
                                break;
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio570024.this.pendingPermissionRequest = -1;
                        Audio570024.this.pendingPermissionAction = -1;
                    }
                };
                this.showPermissionDialog(message, buttonListener, cancelListener);
            }
            else {
                // The request code is the sound type (1, 2 or 3), matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the menu group to the RingtoneManager type; other types reach neither
            // setAsSound nor getRingtoneTypeName.
            switch (type) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // End of switch statement
            // Cleared only on the immediate path; on the asynchronous paths the callbacks clear
            // them.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionAction = -1;
        } // End of if-else statement
    } // End of method

    // Shows a permission request dialog; the same listener handles both buttons
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(message);
        // Both buttons share one listener, which tells them apart through the which argument.
        alertBuilder.setPositiveButton(android.R.string.ok, buttonListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
        // Back or a touch outside the dialog goes to the cancel listener, which clears the pending
        // values like the negative button does.
        alertBuilder.setOnCancelListener(cancelListener);

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    } // End of method

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes; any other code goes to the base
        // class.
        switch (requestCode) {
            case 1:
                // An empty grantResults, which Android reports when the request is interrupted,
                // counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // End of switch statement

        // Cleared after every result, granted or not, and even for codes handled by the base
        // class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionAction = -1;
    } // End of onRequestPermissionsResult() method

    // Asks the user to grant the WRITE_SETTINGS permission; the settings screen returns
    // to onActivityResult() with request code 50.
    // On entry, type is the type of sound to be set, and trackIndex is the index of the
    // track to be set.
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        String message;
        DialogInterface.OnClickListener buttonListener;
        DialogInterface.OnCancelListener cancelListener;

        // Set up for permission requests
        this.pendingPermissionRequest = type;
        // Stored so that onActivityResult can carry on with the storage step after the settings
        // screen returns.
        this.pendingPermissionAction = trackIndex;

        message = this.getString(R.string.write_settings_permission_request);
        buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package, so the user lands
                        // on its WRITE_SETTINGS toggle.
                        intent.setData(Uri.parse("package:com.norbelix.Houceine_Eljassmi"));
                        // Request code 50 is the case that onActivityResult handles.
                        Audio570024.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A refusal or cancel clears the pending request, as in
                        // requestStorageAndSet.
                        Audio570024.this.pendingPermissionRequest = -1;
                        Audio570024.this.pendingPermissionAction = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio570024.this.pendingPermissionRequest = -1;
                Audio570024.this.pendingPermissionAction = -1;
            }
        };
        this.showPermissionDialog(message, buttonListener, cancelListener);
    } // End of method

    // Checks whether write settings permission has been granted
    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 (API 23) WRITE_SETTINGS was granted at install time, so the method
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this) == false) {
                result = false;
            }
        }

        return result;

    } // End of canWriteSettings() method

    // Shows the track information dialog once the information has been retrieved
    void showTrackInfo(AudioItem item, TrackMetadata info) {
        // Called from the fetch callbacks and from onPrepareDialog, and it first marks the fetch
        // as finished.
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler == null) {
            return;
        }

        // The dialog work is posted to the handler, which was created with the activity on the
        // main thread, because the callbacks may run elsewhere.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                String newline;
                String statusString;

                // Removes the progress dialog completely, so the next showDialog(3) builds a new
                // one.
                Audio570024.this.removeDialog(3);

                // Without metadata the title is the item title alone, and the empty stream text
                // hides the stream section.
                if (info == null || info == TrackMetadata.empty()) {
                    Audio570024.this.trackTitle = item.title;
                    Audio570024.this.trackShoutcast = "";
                }
                else {
                    newline = System.getProperty("line.separator");

                    // Example: title "Live" with summary "News" becomes "Live", a blank line, then
                    // "News".
                    if (info.summary().length() > 0) {
                        // Add the summary to the track title
                        Audio570024.this.trackTitle = item.title + newline + newline + info.summary();
                    }
                    else {
                        Audio570024.this.trackTitle = item.title;
                    }

                    // Any non-zero streamStatus counts as online.
                    statusString = Audio570024.this.getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    // Builds five lines: status, current and unique listeners, peak, maximum, and
                    // bitrate.
                    Audio570024.this.trackShoutcast = statusString + newline +
                            Audio570024.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            Audio570024.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            Audio570024.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            Audio570024.this.getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // sections.
                Audio570024.this.trackArtist = "";
                Audio570024.this.trackAlbum = "";
                Audio570024.this.trackYear = "";
                Audio570024.this.trackDescription = item.description;
                Audio570024.this.trackInfoScrollY = 0;
                // Must be true before showDialog(2), because onPrepareDialog fills the view only
                // while this flag is set.
                Audio570024.this.showingTrackInfo = true;
                Audio570024.this.showDialog(2);

                Audio570024.this.isDifferentFromLastHtml(item.uri);
            }
        });
    }

    // Checks whether item is different from last HTML checked
    private boolean isDifferentFromLastHtml(String uri) {
        // Check for bad HTML
        if (uri == null) {
            // A null uri counts as the same as the last failure, so onPrepareDialog shows basic
            // information without fetching.
            return false;
        }

        // Only an exact string match with the stored failure value counts as the same.
        if (uri.equals(this.lastBadHtml) == false) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Built once per id by the managed-dialog mechanism; later shows reuse the dialog, and
        // onPrepareDialog refills it.
        switch (id) {
            case 2: // Track metadata view dialog
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialogInfo = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // recreated activity does not reopen it.
                                Audio570024.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio570024.this.showingTrackInfo = false;
                            }
                        }).create();
                dialog = dialogInfo;
                break;
            case 3: // Progress dialog shown while getting track information
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (Audio570024.this.pendingTask != null) {
                            // Cancelling through back stops the fetch and drops its item, so no
                            // late callback can show dialog 2.
                            Audio570024.this.pendingTask.cancel(true);
                            Audio570024.this.pendingTask = null;
                            Audio570024.this.pendingItem = null;
                            Audio570024.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    } // End of onCreateDialog() method

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;

        switch (id) {
            case 2: // Track metadata view dialog
                // Each section below follows the same rule: with text, the heading, the rule line
                // and the text become visible; without text, all three are set to GONE.
                if (this.showingTrackInfo == true && this.trackInfoView != null) {

                    // Set the title
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title still gets a placeholder, so the dialog always has a
                        // title line.
                        if (this.trackTitle != null && this.trackTitle.length() > 0) {
                            textView.setText(this.trackTitle);
                        }
                        else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the track artist if available, otherwise hide that view and related ones as well
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album if available, otherwise hide that view and related ones as well
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    // The lookups repeat for each section because the same three local variables
                    // are reused.
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year if available, otherwise hide that view and related ones as well
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast data if available, otherwise hide that view and related ones as well
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description if available, otherwise hide that view and related ones as well,
                    // and restore the scroll position
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for a new result and the saved value after a
                            // rotation.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio570024.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                } // End of if statement
                break;
            case 3: // Track info is being retrieved
                // Starts the fetch that matches the item: streams use MetadataFetchTask, assets
                // use AssetFetchTask with a file descriptor, and other items use RemoteFetchTask;
                // each callback ends in showTrackInfo or an error toast.
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.source.isLive() == true) {
                        // Fetch the stream information unless this stream failed last time
                        if (this.isDifferentFromLastHtml(item.uri) == true) {
                            // The item is kept pending while the task runs, so onSaveInstanceState
                            // can save it across a rotation.
                            this.pendingItem = item;
                            MetadataFetchListener callback = new MetadataFetchListener() {
                                @Override
                                public void onTrackInfoDownloaded(TrackMetadata info) {
                                    Audio570024.this.showTrackInfo(item, info);
                                }

                                @Override
                                public void onTrackInfoFailed(String badHTML, int code) {
                                    // Remember the stream that failed
                                    Audio570024.this.lastBadHtml = badHTML;

                                    // Kill the progress bar and information
                                    Audio570024.this.pendingTask = null;
                                    Audio570024.this.pendingItem = null;
                                    if (Audio570024.this.handler != null) {
                                        Audio570024.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Audio570024.this.removeDialog(3);
                                                String template;
                                                String status;
                                                template = Audio570024.this.getString(R.string.error_cannot_retrieve_track_information);
                                                status = String.format(template, item.uri);
                                                Audio570024.this.showToast(status);
                                            }
                                        });
                                    }
                                }
                            };
                            // Stored in pendingTask so that the progress dialog's cancel listener
                            // and onDestroy can cancel it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // Same stream failed before; show the basic information only
                            this.showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Read the information from the file itself
                        this.pendingItem = item;
                        MetadataFetchListener callback = new MetadataFetchListener() {
                            @Override
                            public void onTrackInfoDownloaded(TrackMetadata info) {
                                Audio570024.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoFailed(String badHTML, int code) {
                                Audio570024.this.pendingTask = null;
                                Audio570024.this.pendingItem = null;
                                if (Audio570024.this.handler != null) {
                                    Audio570024.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String template;
                                            String status;
                                            Audio570024.this.removeDialog(3);
                                            if (item.isAsset()) {
                                                template = Audio570024.this.getString(R.string.error_cannot_retrieve_track_information);
                                            }
                                            else {
                                                template = Audio570024.this.getString(R.string.error_file_does_not_exit);
                                            }
                                            status = String.format(template, item.uri);
                                            Audio570024.this.showToast(status);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are read from the app's assets; other non-stream items are
                        // handed to RemoteFetchTask by uri.
                        if (item.isAsset()) {
                            AssetFetchTask task = new AssetFetchTask(callback);
                            this.pendingTask = task;
                            try {
                                // Use the folder path, if one is supplied
                                String assetPath = item.uri;
                                // Example: folderPath "music" and uri "a.mp3" give "music/a.mp3";
                                // a null or empty folderPath leaves the uri unchanged.
                                String folderPath = this.playlist.folderPath;
                                if (folderPath != null && "".equals(folderPath) == false) {
                                    assetPath = folderPath + "/" + assetPath;
                                }

                                // Open descriptor and pass it to the info gathering task
                                AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                                // openFd in the line above throws IOException when the asset
                                // cannot be opened, which sends control to the catch below.
                                task.execute(descriptor);
                            } // End of try statement
                            catch (IOException e) {
                                // The failure clears the pending state and tells the user through
                                // a posted toast, like the task's own failure callback.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio570024.this.removeDialog(3);
                                            String template = Audio570024.this.getString(R.string.error_file_does_not_exit);
                                            String status = String.format(template, item.uri);
                                            Audio570024.this.showToast(status);
                                        }
                                    });
                                }
                            }
                        } // End of if statement
                        else {
                            // Stored in pendingTask like the other tasks, so it can be cancelled.
                            RemoteFetchTask task = new RemoteFetchTask(callback);
                            this.pendingTask = task;
                            task.execute(item.uri);
                        }
                    } // End of if - else statement
                } // End of if statement
                else {
                    // With no item to fetch, the progress dialog is simply removed.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio570024.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        } // End of switch statement
    }


    // Called when the user returns from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:  // Write settings permission check
                // resultCode is ignored; the real permission state is checked instead, because the
                // settings screen does not report the user's choice.
                if (this.canWriteSettings() == true) {
                    // Both pending values must be present; an earlier refusal may have cleared
                    // them.
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionAction != -1) {
                        this.requestStorageAndSet(this.pendingPermissionRequest, this.pendingPermissionAction);
                    }
                }
                else {
                    // Without the permission, the request is dropped.
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionAction = -1;
                }
                break;
            default:
                break;
        } // End of switch statement

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    } // End of method

    // Determines if phone has a cellular radio (which is required for ringtones)
    private boolean hasCellularRadio() {
        boolean result = false;
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        if (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    } // End of hasCellularRadio() method

    // Sets the audio item specified by trackIndex as a sound of type ringtoneType
    // (ringtone, notification sound or alarm) using the SetRingtoneService
    private void setAsSound(int trackIndex, int ringtoneType) {
        String message;

        // First check whether external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Storage must be mounted before this point is reached; otherwise the toast at the end
            // names the sound type.
            if (this.playlist != null) {
                AudioItem myItem = null;
                // An invalid index leaves myItem null and leads to the "could not get item" toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    myItem = this.playlist.itemAt(trackIndex);
                }
                if (myItem != null) {
                    // Check for live stream
                    if (myItem.source.isLive() == true) {
                        // A live stream cannot be saved as a sound file, so the user is told which
                        // kind of sound was refused.
                        message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone radio
                    if (this.hasCellularRadio() == false) {
                        // Only ringtones need a phone radio; notification and alarm sounds go
                        // ahead without one.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Set the sound in the SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder for resolving asset
                    // paths, and the RingtoneManager type; it broadcasts RINGTONE_SET or ERROR
                    // when it is done.
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", myItem);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folderPath);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } // End of if statement
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } // End of if statement
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // End of if statement
        else {
            // If external storage is not available, cannot save item
            message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    } // End of setAsSound() method

    // Returns the user-friendly name of the type of sound specified by type
    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws, and the
                // callers pass only those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    // Describes the specified track using its title followed by artist, album and year
    // in parentheses where available, and the URI if the item has one.
    // Without a title the URI alone is used. The result is wrapped in the "listening to" text.
    private String describeTrack(AudioItem item) {
        // Example: title "Song" with artist "A" and year "Y" gives "Song (A, Y)", then a space and
        // the uri when the item has one; with no title only the uri is used, and a null item gives
        // an empty description.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasMetadata = false;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear == true) {
                    hasMetadata = true;
                }
                if (hasMetadata == true) {
                    description = title + " (";
                    if (hasArtist == true) {
                        description = description + artist;
                        if (hasAlbum == true) {
                            description = description + ", " + album;
                        }
                        if (hasYear == true) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasAlbum == true) {
                        description = description + album;
                        if (hasYear == true) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear == true) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                else {
                    description = title;
                }
                // The uri is appended after the title part, separated by a space.
                if (item.hasUri() == true) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                } // End of if statement
            } // End of if statement
            else {
                // Without a title, the uri becomes the whole description when it is not empty.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    description = item.uri;
                }
            } // End of if-else statement
        } // End of if statement

        // Always wrapped in the listening_to string, even when the description is empty; callers
        // check the length of that result themselves.
        description = this.getString(R.string.listening_to, description);
        return description;
    } // End of describeTrack() method


    @Override
    public void onClick(View view) {
        String action;
        Intent intent;

        // Listeners may be called with a null view, so that case is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                // Set the player's playlist
                this.audioService.setPlaylist(this.playlist);
                // This playlist is set on the service before the play intent, so the service plays
                // from it, starting at its current index or at 0 when there is no playlist.
                this.audioService.startIndex = 0;

                action = this.audioService.getPlayAction();
                intent = new Intent(action, null, this, this.audioService.getClass());

                if (this.playlist != null) {
                    int trackIndex = this.playlist.currentIndex();
                    intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
                }
                else {
                    intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", 0);
                }

                // The player type extra is always 0 on this path.
                intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                Audio570024.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                action = this.audioService.getPauseAction();
                intent = new Intent(action, null, this, this.audioService.getClass());

                this.startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                action = this.audioService.getStopAction();
                intent = new Intent(action, null, this, this.audioService.getClass());

                this.startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the list redraws without playing.
            if (this.isPlayingThisPlaylist() == true) {
                action = this.audioService.getPrevAction();
                intent = new Intent(action, null, this, this.audioService.getClass());
                this.startService(intent);
            } // End of if statement
            else if (this.playlist != null) {
                // Without the service, only the highlighted row changes.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // End of else statement
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same rule as prev, with MANUAL advance for the local playlist.
            if (this.isPlayingThisPlaylist() == true) {
                action = this.audioService.getNextAction();
                intent = new Intent(action, null, this, this.audioService.getClass());
                this.startService(intent);
            } // End of if statement
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // End of else statement
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles on the stored mode, so any mode other than SEQUENTIAL counts as on and
            // switches to SEQUENTIAL.
            Playlist.Mode mode = this.getShuffleMode();

            if (mode == Playlist.Mode.SEQUENTIAL) {
                mode = Playlist.Mode.SHUFFLE;
                String message = this.getString(R.string.audio_shuffle_is_on);
                this.setShuffleMode(mode, message);
            }
            else {
                mode = Playlist.Mode.SEQUENTIAL;
                String message = this.getString(R.string.audio_shuffle_is_off);
                this.setShuffleMode(mode, message);
            }
        }
        else if (id == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode mode = this.getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(mode, message);
                    break;
            }
        }
    } // End of onClick() method

    // Updates the player UI, setting play/pause button states and
    // adjusting the track's seekbar
    private void updatePlayerUi() {
        // Looked up on every call, because onStop clears the seekBar field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is active only while the service plays this playlist; every other case
            // falls to the idle branch below.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack() == true) {
                    // The bar's maximum is the track duration, in the same units the service uses
                    // for positions and TimeFormatter formats.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed from the service when the view was dropped, when no
                    // text is known, or when the no_track placeholder is showing.
                    if (trackTitleText == null || statusText == null || statusText.equals(this.getString(R.string.no_track)) == true) {
                        this.setTrackTitleText(this.audioService.getTitle());
                    }

                    int currentPos = this.audioService.getPosition();
                    // -1 means the position is unknown, and then the bar and label show zero.
                    if (currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        String formatted = TimeFormatter.format(currentPos);
                        this.setCurrentTimeText(formatted);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String formatted = TimeFormatter.format(duration);
                        this.setTotalTimeText(formatted);
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    // Update the progress 1 second later
                    if (this.audioService.isPlaying() == true) {
                        // Starts the once-a-second loop; progressUpdater reschedules itself only
                        // while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // Set up seek bar change handler
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek the player when the user drags the seek position marker
                        if (fromUser == true) {
                            if (Audio570024.this.audioService != null) {
                                if (Audio570024.this.isPlayingThisPlaylist() == true) {
                                    Audio570024.this.audioService.seekTo(progress);
                                }
                                String position = TimeFormatter.format(progress);
                                Audio570024.this.setCurrentTimeText(position);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }
                });

                // Update the icon for the play and pause buttons
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: the seek bar is disabled, both times read 0:00, the title shows
                // no_track, blinking stops and the list redraws.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // End of if statement
    } // End of method


    // Updates the play/pause buttons, setting them to reflect player status
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The playing flag counts only when the service plays this playlist; otherwise the
        // controls show the stopped state.
        if (isPlaying == true && this.isPlayingThisPlaylist() == true) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        // Looked up again when missing, because this can run before onCreate's lookup found the
        // button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (isPlaying == true) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying == true) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    } // End of updatePlayPauseButtons() method

    // Updates the shuffle icon
    private void updateShuffleIcon(Playlist.Mode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current drawable to the active tint; every other mode sets
            // the shuffle drawable and the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // End of updateShuffleIcon() method

    // Updates the repeat icon (to be used when repeat is turned on or off)
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF both use the plain
            // repeat drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // End of switch statement
        } // End of if statement
    } // End of updateRepeatIcon() method

    // Updates the shuffle and repeat icons from the current modes
    private void updateModeIcons() {
        // Reads both modes from the preferences, so the icons match what onPrepareOptionsMenu
        // checks.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // Makes a toast with message
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Allocate toast if one is not available
            if (this.toast == null) {
                // One Toast is reused, so each new message replaces the shown one instead of
                // queueing behind it.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }   // End of showToast() method

    // Sets the formatted total time text
    private void setTotalTimeText(String totalTimeStr) {

        // Looked up once and then cached, since the time view is not cleared in onStop.
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeStr);
        }
    }

    // Sets the current time text
    private void setCurrentTimeText(String currentTimeStr) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeStr);
        }
    }

    // Sets the text of the track title being played
    private void setTrackTitleText(String title) {
        // Always remember the text so it can be saved and compared later
        this.statusText = title;

        // The title view is cleared in onStop and playTrack, so it is looked up again here when
        // needed.
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    // Stops any blinking in progress
    private void stopBlinking() {
        // Visibility is restored because the blinker may have stopped while the text was
        // invisible.
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused
    private void blinkWhilePaused() {
        // Started when a paused state is seen, by the service connection, the playlist receiver or
        // a Paused broadcast.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Brings the cache state of the rows up to date once the playlist and the cache service exist
    private void syncCache() {
        if (this.playlist != null && this.cacheService != null) {
            // The previous task is cancelled so that only the newest result updates the adapter,
            // since onPostExecute skips cancelled tasks.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            // A new task is created each time, because an AsyncTask can execute only once.
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads its state through this reference, so it must be set before execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    // Ends the fetch for dialog 3: the task and its item are dropped
    void dismissLoadingState() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    // A new result opens scrolled to the top
    void refreshTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    // Dialog 2 is built afresh for the next result
    void resetTrackInfoState() {
        this.removeDialog(2);
    }

    // Checks whether the cached file for the given path exists
    private boolean isCachedFileAvailable(String path) {
        // Example: a null or empty path returns false before getPath is called; otherwise the file
        // that the cache service maps the path to must exist.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
    }

    // Passes the playlist to the audio service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, keeping the service's current track when the service
        // was on an equal but different playlist object.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service already holds this activity's playlist object, the index is not
                // carried over; only the player state is copied.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // When the service plays some other playlist, it is left alone and nothing is
                    // handed over.
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used when it points at the service's current
                    // item; otherwise that item is looked up in newPlaylist, first as an item and
                    // then by uri.
                    int index = servicePlaylist.currentIndex();
                    // Example: index -1 while the service's current item has a uri found at
                    // position 2 of newPlaylist yields 2.
                    if (index == -1 || !AudioItem.same(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves newPlaylist's own current index as
                    // it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the service's playing or paused
                // state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Reached whenever the service holds no playlist or an equal one, so the service now
            // plays from newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    // Background task that brings the cache status of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it while running in the background.
         */
        Audio570024 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            Boolean changed = (Boolean) result;
            if (this.isCancelled() == false && changed == true && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Does nothing without both a playlist and the cache service, and then returns false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // The network state is read once per run and used for every item.
                boolean connected = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();

                if (this.activity.audioService != null) {
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's item.
                    boolean playlistPlaying = this.activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying == true) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks for cancellation before each item, so syncCache can end an
                    // old run early.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (this.isCancelled() == true) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemPlaying = item.isSameAs(currentItem);

                            // First, synchronize with file system
                            if (this.activity.cacheService.isTracked(uri) == true) {
                                // Flagged entries lose the flag when their file is not found;
                                // DOWNLOADED entries gain the flag when the file is found, and
                                // otherwise drop to NONE.
                                CacheItem cache = this.activity.cacheService.getItem(uri);

                                if (cache.flagged == true) {
                                    // The file counts as present only while connected as well as
                                    // found on disk.
                                    boolean inCache = (connected && this.activity.isCachedFileAvailable(cache.fileName));
                                    if (inCache == false) {
                                        // Cached file no longer exists
                                        this.activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } // End of if statement
                                else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    boolean inCache = (connected && this.activity.isCachedFileAvailable(cache.fileName));
                                    if (inCache == true) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    // Set in both branches, since the entry changed either way.
                                    changed = true;
                                } // End of if-else statement

                                // Read from the entry fetched above, before any of the updates in
                                // this loop pass.
                                CacheItem.Status aStatus = cache.status;
                                // On Wi-Fi, QUEUED items that are not live are requested for
                                // download.
                                if (wifi && aStatus == CacheItem.Status.QUEUED) {
                                    // Only download files that are not live streams
                                    if (item.hasSource() && item.source.isLive() == false) {
                                        // Only requested here, so the status does not change and
                                        // changed stays as it was.
                                        this.activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((aStatus == CacheItem.Status.PLAYING || aStatus == CacheItem.Status.STREAMING)
                                        && (playlistPlaying == false || currentItemPlaying == false)) {
                                    // Items that are no longer active are stopped
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    // PLAYING or STREAMING entries for items that are not the
                                    // service's current one on this playlist are set to STOPPED.
                                    changed = true;
                                }
                            } // End of if statement

                            // The cache status of the current item follows the audio service
                            if (playlistPlaying == true && currentItemPlaying == true) {
                                // The current item's entry follows the service: STREAMING or
                                // PLAYING while playing, and PAUSED while paused; a stopped
                                // service leaves it unchanged.
                                if (this.activity.audioService.isPlaying() == true) {
                                    if (this.activity.audioService.isStreamingNow() == true) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused() == true) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            } // End of if statement
                        } // End of if statement
                    } // End of for loop
                } // End of if statement
                else {
                    // Synchronize with file system
                    int itemCount = this.activity.playlist.size();
                    // Without a bound audio service, only the file checks run; play states are not
                    // touched.
                    for (int i = 0; i < itemCount; i++) {
                        if (this.isCancelled() == true) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri) == true) {
                                CacheItem cache = this.activity.cacheService.getItem(uri);

                                if (cache.flagged == true) {
                                    boolean inCache = (connected && this.activity.isCachedFileAvailable(cache.fileName));
                                    if (inCache == false) {
                                        // Cached file no longer exists
                                        this.activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } // End of if statement
                                else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                    boolean inCache = (connected && this.activity.isCachedFileAvailable(cache.fileName));
                                    if (inCache == true) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                } // End of if-else statement
                            } // End of if statement
                        } // End of if statement
                    } // End of for loop
                } // End of if statement
            } // End of if statement
            // Boxed, because the generic AsyncTask passes the result to onPostExecute as an
            // Object.
            return new Boolean(changed);
        } // End of doInBackground() method

        @Override
        protected final void onCancelled() {
        }
    } // End of CacheSyncTask class

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Handle incoming broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();
            // Both outcome actions are read here, and neither one changes the screen.
            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }

        } // End of onReceive() method

    } // End of class

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Handle incoming broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is computed before this.playlist is replaced: it is true only when the
            // service exists and either has no playlist or has one equal to the old playlist.
            if ("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it has none or plays this one
                boolean updateService = true;
                // && binds tighter than ||, so this reads "no service, or a service playlist that
                // is not this one".
                if (Audio570024.this.audioService == null
                        || Audio570024.this.audioService.getPlaylist() != null && !Audio570024.this.audioService.getPlaylist().sameAs(Audio570024.this.playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the new playlist is installed, so the loaded
                // file's own modes are overridden.
                Playlist.RepeatMode repeatMode = Audio570024.this.getRepeatMode();
                Playlist.Mode shuffleMode = Audio570024.this.getShuffleMode();
                Playlist loaded = Audio570024_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio570024.this.playlist = loaded;
                    Audio570024.this.playlist.repeatMode = repeatMode;
                    Audio570024.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track into the loaded playlist before the list
                    // is redrawn.
                    Audio570024.this.syncServicePlaylist(Audio570024.this.playlist);
                    Audio570024.this.refreshPlaylistView();
                    Audio570024.this.updateModeIcons();
                    // Writes the loaded playlist back through the manager right away.
                    Audio570024.this.savePlaylist();
                    // Only a service that was free or on this playlist gets the loaded copy, so
                    // playback of another playlist is not replaced.
                    if (updateService == true) {
                        Audio570024.this.audioService.setPlaylist(Audio570024.this.playlist);
                        Audio570024.this.audioService.startIndex = 0;
                    }
                    // Player UI and blinking are refreshed because the loaded playlist object is
                    // the one the service may now hold.
                    Audio570024.this.updatePlayerUi();
                    if (Audio570024.this.audioService != null && Audio570024.this.isPlayingThisPlaylist()
                            && Audio570024.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio570024.this.blinkWhilePaused();
                    }
                }
            }
            else if ("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resources by expansion.
                Audio570024.this.expandPlaylist();
            }
            else if ("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, except that nothing is saved here, because
                // the manager saves after expanding.
                boolean updateService = true;
                if (Audio570024.this.audioService == null
                        || Audio570024.this.audioService.getPlaylist() != null && !Audio570024.this.audioService.getPlaylist().sameAs(Audio570024.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio570024.this.getRepeatMode();
                Playlist.Mode shuffleMode = Audio570024.this.getShuffleMode();
                // Read from the manager's static slot, where expandPlaylist placed the shell.
                Playlist expanded = Audio570024_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio570024.this.playlist = expanded;
                    Audio570024.this.playlist.repeatMode = repeatMode;
                    Audio570024.this.playlist.shuffleMode = shuffleMode;
                    Audio570024.this.syncServicePlaylist(Audio570024.this.playlist);
                    Audio570024.this.refreshPlaylistView();
                    Audio570024.this.updateModeIcons();
                    if (updateService == true) {
                        Audio570024.this.audioService.setPlaylist(Audio570024.this.playlist);
                        Audio570024.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio570024.this.stopRefreshAnimation();
            }
            else if ("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.example.audioplayer.Audio570024.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws on a name that is
                // not in the enum.
                String status = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        // Only an expansion error needs the spinner stopped; load and save errors
                        // return without doing anything.
                        case ERROR_EXPANDING:
                            Audio570024.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // End of onReceive() method
    } // End of class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handle incoming broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects one of the branches below.
            String action = intent.getAction();

            // Ignore the broadcast if the player is not playing this playlist
            if (Audio570024.this.isPlayingThisPlaylist() == false) {
                // Every broadcast is ignored unless the bound service plays this playlist, and
                // also while no service is bound.
                return;
            }

            // The new player state is taken from the STATE extra.
            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra throws here.
                AudioService.PlayerState value = AudioService.PlayerState.valueOf(stateStr);
                switch (value) {
                    // Preparing already shows the pause button and a zeroed seek bar, before
                    // playback really starts.
                    case Preparing:
                        if (Audio570024.this.audioService != null) {
                            Audio570024.this.setTrackTitleText(Audio570024.this.audioService.getTitle());
                        }
                        Audio570024.this.updatePlayPauseButtons(true);
                        Audio570024.this.stopBlinking();
                        if (Audio570024.this.seekBar != null) {
                            Audio570024.this.seekBar.setProgress(0);
                        }
                        Audio570024.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop may have cleared the field, so the seek bar is looked up again.
                        if (Audio570024.this.seekBar == null) {
                            Audio570024.this.seekBar = (SeekBar) Audio570024.this.findViewById(R.id.seekbar);
                        }
                        if (Audio570024.this.seekBar != null) {
                            Audio570024.this.seekBar.setProgress(0);
                        }
                        Audio570024.this.setCurrentTimeText("0:00");
                        Audio570024.this.updatePlayPauseButtons(false);
                        Audio570024.this.stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (Audio570024.this.statusText != null && Audio570024.this.statusText.equals(Audio570024.this.getString(R.string.no_track)) == false) {
                            String title = "";
                            Audio570024.this.setTrackTitleText(title);
                        }
                        break;
                    // Playing refreshes the whole player UI, which also starts the once-a-second
                    // progress loop.
                    case Playing:
                        // Refresh the whole player UI
                        Audio570024.this.updatePlayerUi();
                        // Update the pause and play buttons
                        Audio570024.this.updatePlayPauseButtons(true);
                        Audio570024.this.stopBlinking();
                        break;
                    // Paused switches back to the play button and starts blinking the time.
                    case Paused:
                        // Update the pause and play buttons
                        Audio570024.this.updatePlayPauseButtons(false);
                        Audio570024.this.blinkWhilePaused();
                        break;
                    default:
                        break;
                } // End of switch statement

                // Refresh the list to show the new state
                RecyclerView.Adapter adapter = Audio570024.this.recyclerView.getAdapter();
                // After any state change the list redraws, so the rows show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is held.
                if (Audio570024.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    Audio570024.this.seekBar.setProgress(seekPos);
                    String posString = TimeFormatter.format(seekPos);
                    Audio570024.this.setCurrentTimeText(posString);
                }
            }
            else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder.
                if (statusText != null && statusText.length() != 0) {

                    // Clear the text when playback has stopped
                    if (Audio570024.this.audioService != null) {
                        // A non-empty text that arrives after playback stopped clears the title
                        // instead, unless the placeholder is already showing.
                        if (Audio570024.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (Audio570024.this.statusText != null && Audio570024.this.statusText.equals(Audio570024.this.getString(R.string.no_track)) == false) {
                                statusText = "";
                            }
                        }
                    }
                }
                else {
                    statusText = Audio570024.this.getString(R.string.no_track);
                }

                // Every branch ends by setting the title, which also updates statusText.
                Audio570024.this.setTrackTitleText(statusText);
            }
            else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors replace the track title rather than showing a toast.
                    Audio570024.this.setTrackTitleText(errorMessage);
                }
            }
        } // End of onReceive() method
    }

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Vertical scroll of the track info dialog: saved while it shows, restored after a rotation,
     * and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The track info strings, from title to description, are filled by showTrackInfo, saved across
     * recreation and shown by onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched; non-null means dialog 3 is in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that it can be cancelled from the progress dialog or from
     * onDestroy.
     */
    TrackMetadataTask pendingTask;
    /**
     * volatile, because the failure callback may write it from another thread while the main
     * thread reads it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while dialog 2 is open; onPrepareDialog fills the view only then, and onCreate restores
     * it.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect;
     * bindingRequested covers the time from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Set in the cache connection callback and cleared on unbind or disconnect.
     */
    private boolean cacheServiceBound;
    private boolean configChanging;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each flag gates one context menu entry or the share option; all of them start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheClient;
    private Toast toast = null;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted work runs on the main thread; the metadata callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The running cache sync; syncCache replaces it and onStop cancels it.
     */
    private Audio570024.CacheSyncTask cacheSyncTask;
    /**
     * Default until onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection for AudioService; its callbacks adopt the service, settle which playlist is
     * shared and start any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the ServiceBinder's serviceRef.
            Audio570024.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marks the bind as complete, so onStart will not bind again.
            Audio570024.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it shows what the
            // service was doing when the connection arrived.
            Audio570024.this.updatePlayerUi();
            if (Audio570024.this.audioService != null && Audio570024.this.isPlayingThisPlaylist()
                    && Audio570024.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio570024.this.blinkWhilePaused();
            }
            // The reconciliation below needs both a playlist and the service.
            if (Audio570024.this.playlist != null && Audio570024.this.audioService != null) {
                Playlist servicePlaylist = Audio570024.this.audioService.getPlaylist();
                // A service holding a non-empty playlist equal to this one is kept, and the
                // activity takes over the service's copy so both share one object; a service on a
                // different playlist is left playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of this playlist
                    if (Audio570024.this.playlist.sameAs(servicePlaylist)) {
                        // From here on, changes to the playlist, such as shuffling, affect the
                        // object the service holds.
                        Audio570024.this.playlist = servicePlaylist;
                        Audio570024.this.audioService.startIndex = 0;
                        Audio570024.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio570024.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced with this activity's
                    // playlist.
                    Audio570024.this.audioService.setPlaylist(Audio570024.this.playlist);
                    Audio570024.this.audioService.startIndex = 0;
                    Audio570024.this.audioService.setAutoStart(false);
                }
                // Handles an autoplay that refreshPlaylistView could not start because the service
                // was not bound yet.
                if (Audio570024.this.autoPlayTrack >= 0) {
                    Audio570024.this.playTrack(Audio570024.this.autoPlayTrack);
                    Audio570024.this.autoPlayTrack = -1;
                    Audio570024.this.startPlaybackPending = false;
                }
                else if (Audio570024.this.startPlaybackPending) {
                    // Starts track 0 for a pending start request, once.
                    Audio570024.this.playTrack(0);
                    Audio570024.this.startPlaybackPending = false;
                }
            }
            // Mode icons are synced last, after any playlist change above.
            Audio570024.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindingRequested stays true, so onStart does not bind
            // again while onStop still unbinds.
            Audio570024.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it prepares the cache file and then syncs the list's cache
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the same ServiceBinder pattern as the player
            // connection.
            Audio570024.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio570024.this.cacheServiceBound = true;
            // The file switch runs before mergeAndDelete with this activity's own file, and
            // syncCache runs only after both calls.
            Audio570024.this.cacheService.switchFile("audio_cache.dat");
            Audio570024.this.cacheService.mergeAndDelete("Audio570024_cache.dat");
            // Called now because refreshPlaylistView's earlier call did nothing without the cache
            // service.
            Audio570024.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheClient are cleared; cacheService keeps its last value.
            Audio570024.this.cacheServiceBound = false;
            Audio570024.this.cacheClient = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time label's visibility, and blinkOn holds the state the next run
            // will set.
            if (Audio570024.this.currentTimeText != null) {
                if (Audio570024.this.blinkOn) {
                    Audio570024.this.currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    Audio570024.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio570024.this.blinkOn = !Audio570024.this.blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops once the service or the seek bar is gone, for example after onStop clears the
            // seekBar field.
            if (Audio570024.this.audioService != null && Audio570024.this.seekBar != null) {
                int position = Audio570024.this.audioService.getPosition();
                // -1 means the position is unknown; the SeekBar clamps that progress to its
                // minimum, and the label shows 0:00.
                if (position != -1) {
                    Audio570024.this.seekBar.setProgress(position);
                    Audio570024.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio570024.this.seekBar.setProgress(position);
                    Audio570024.this.setCurrentTimeText("0:00");
                }
                // Reschedules itself only while the service is playing, so pause or stop ends the
                // loop until updatePlayerUi starts it again.
                if (Audio570024.this.audioService.isPlaying()) {
                    Audio570024.this.seekBar.postDelayed(Audio570024.this.progressUpdater, 1000L);
                }
            }
        }
    };

}
