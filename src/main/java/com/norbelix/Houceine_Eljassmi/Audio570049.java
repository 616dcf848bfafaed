/*
 * Audio570049 is a playlist screen with a control bar. Playback goes through a bound AudioService,
 * downloads and cache state through an AudioCacheService that is both started and bound, and
 * loading, expanding and saving the playlist through Audio570049_PlaylistManager, which answers
 * with local broadcasts. onStart binds both services and registers three receivers, and onStop
 * saves the list, unbinds and unregisters, so every callback has to cope with null service fields.
 * The shared playlist field is either built from resources or taken from the manager. It is handed
 * to the service with setPlaylist, and sameAs decides whether the controls act on the service or
 * only on the local list. Track info uses two managed dialogs: preparing dialog 3 starts a fetch
 * task, and its result fills the trackInfo fields and shows dialog 2.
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
 * The class is its own click listener for the control bar and its own row-click and context-menu
 * listener for PlaylistAdapter. populateContextMenu puts the row index in each menu item's id and
 * the action in its group id, and onContextItemSelected splits them again.
 */
@SuppressWarnings("JavaDoc")
public class Audio570049 extends AndromoActivity
		implements	View.OnClickListener,
					PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context-menu group ids. onContextItemSelected switches on these values, so they must stay
	 * distinct from one another. The track index travels separately, as the menu item id.
	 */
	private final static int SET_RINGTONE_CONTEXT_GROUP_ID = 1;
	private final static int SET_NOTIFICATION_SOUND_CONTEXT_GROUP_ID = 2;
	private final static int SET_ALARM_SOUND_CONTEXT_GROUP_ID = 3;
	private final static int SHARE_TRACK_CONTEXT_GROUP_ID = 4;
	private final static int DOWNLOAD_TRACK_CONTEXT_GROUP_ID = 11;
	private final static int QUEUE_PROGRESS_CONTEXT_GROUP_ID = 12;
	private final static int CANCEL_ALL_PROGRESS_CONTEXT_GROUP_ID = 13;
	private final static int PLAY_TRACK_CONTEXT_GROUP_ID = 14;
	private final static int STREAM_TRACK_CONTEXT_GROUP_ID = 15;
	private final static int PAUSE_TRACK_CONTEXT_GROUP_ID = 16;
	private final static int STOP_TRACK_CONTEXT_GROUP_ID = 17;
	private final static int RESET_POSITION_CONTEXT_GROUP_ID = 18;
	private final static int DELETE_TRACK_CONTEXT_GROUP_ID = 19;
	private final static int VIEW_TRACK_INFO_CONTEXT_GROUP_ID = 6;
	/**
	 * Request codes for ActivityCompat.requestPermissions, read back in
	 * onRequestPermissionsResult. They share the numbers 1 to 3 with the first context groups, but
	 * they live in a separate namespace, so no clash arises.
	 */
	private final static int WRITE_PERMISSION_REQUEST_SET_RINGTONE = 1;
	private final static int WRITE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private final static int WRITE_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, started with startActivityForResult and
	 * recognised in onActivityResult. It is kept apart from the 1 to 3 permission codes.
	 */
	private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * File name that the playlist manager loads from, saves to and writes after expanding. The
	 * same name goes into the reload intent attached to downloads.
	 */
	private final static String PLAYLIST_SAVE_FILENAME = "Audio570049_playlist.json";
	/**
	 * Screen-specific cache file. Once the cache service connects it switches to CACHE_FILENAME,
	 * and its entries are merged in before the file is deleted.
	 */
	private final static String AUDIO_CACHE_FILENAME = "Audio570049_cache.dat";

	private final static String ACTIVITY_TYPE = "Audio";
	private final static String CACHE_FILENAME = "audio_cache.dat";
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen, because it is static. isParentReachable asks it,
	 * passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection and never cleared on unbind. Each use checks it for null, and
	 * some actions fall back to startService intents when it is missing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position. It is replaced each time dialog 2 is created.
	 */
	private View trackInfoView;	// track info dialog
	/**
	 * The trackInfo fields hold the content of dialog 2, so that the dialog can be rebuilt after
	 * the activity is recreated. Each one is written to and restored from the instance state
	 * bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching. It is non-null from the menu choice until the fetch
	 * ends or is cancelled, and it is parcelled on save so that a recreated screen knows a lookup
	 * was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled when dialog 3 is cancelled or in onDestroy.
	 */
	TrackMetadataTask pendingTask;
	/**
	 * Address of the last stream whose metadata page could not be read. isNewTrackLink skips a
	 * refetch when the same address is asked for again. Being volatile, a write from any thread
	 * becomes visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list contains tracks the manager must expand. Only then do
	 * onRestart, onStop and the refresh menu item take part.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service exist. It is consumed
	 * in onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner then, and the flag is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean refreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi serviceHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 means not loaded yet; onCreate fills it from AppInfo. It is passed to
	 * AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;	// used for share
	/**
	 * pendingRequest and pendingArg carry the chosen sound type and track index across the
	 * asynchronous permission and settings steps. A value of -1 means nothing is pending.
	 */
	private int pendingRequest = -1;
	private int pendingArg = -1;
    private PlayerType playerType;
    private Toast toast;
    private int controlColor;
    private int accentTint;
    private boolean serviceBound;
    private boolean bindPending;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private boolean titleBlinkOn;
	/**
	 * Created when the field is initialised, on the thread that constructs the activity. Posting
	 * through it moves the fetch callbacks onto that thread before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	private int rotation;

	/**
	 * Track to start playing once the service is bound; -1 if none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Makes the current time blink while playback is paused. It is started on Paused and stopped
	 * by hideTitleBlink.
	 */
	private BlinkController titleBlinker;

    {
		controlColor = 0xdfffffff;	// will load once onCreate() is called
		accentTint = 0xdfffffff;
		playerType = PlayerType.STREAM;
		toast = null;
		serviceBound = false;
		bindPending = false;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareMenuVisible = true;
		titleBlinkOn = false;
		rotation = -1;
		autoPlayTrack = -1;
		// Each run flips titleBlinkOn and shows or hides currentTimeView to match, so repeated
		// runs from BlinkController make the time blink. It does nothing until setCurrentTimeText
		// has found the view.
		titleBlinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (titleBlinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
	}

	/**
	 * Runs once the audio service binding succeeds, and again after a rebind.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// get the current state of the service and set up on-screen elements
			// to match it
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first, so the seek bar and title already match the service
			// before any auto-play.
			updatePlayerUi();
			// A service paused on this same list is shown by the blinking time.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			// sync the service playlist with current playlist
			if (playlist != null && audioService != null) {
				// When the service already holds a non-empty list, the screen adopts the service's
				// list whenever sameAs matches, so rows show the service's current track. A
				// different list is left alone, and playback keeps it. When the service holds
				// nothing, it receives this screen's list.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// use the list from the service if it holds the same playlist
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and setAutoStart(false) are set here every time this class
						// hands the service a list.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the start intent wins over autoPlayPending. Both are
				// cleared so that only one playback start happens. For example, AutoPlayTrack = 2
				// plays row 2 and nothing more.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the saved modes, which take priority over the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, so later calls
			// still reach that object.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service moves to the shared CACHE_FILENAME before merging and deleting the
	 * screen file. The sync runs last, because syncCache does nothing while cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile(CACHE_FILENAME);
			cacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	/**
	 * Updates the seek bar and time once a second. It reposts itself only while the service is
	 * playing, so pausing or stopping ends the loop, and updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar then receives -1,
					// which ProgressBar clamps to its minimum, and the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570049_activity_title);
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order in onCreate matters: controls are inflated, listeners are wired, the list view
		// is set up, saved state is restored, and then the playlist is obtained. Later steps read
		// the restored flags.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio570049_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from music_controls. onToolbarSwatchReady
            // relies on that id to find the container.
            musicControls.setInflatedId(View.NO_ID);
			// must be inflated before the button listeners are set
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
		// Play and pause are cached in fields, because updatePlayPauseButtons toggles them often.
		// The other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // The layout must contain the recycler. Many methods dereference playlistView without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// showInfo becomes true when the saved state had the track info dialog open or a lookup
		// pending. Either case passes a max age of 0 instead of one day to the cached load below.
		boolean showInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showInfo = showingTrackInfo;
			// Keys here must match onSaveInstanceState exactly, including "LastBad7Html". A
			// mismatched key silently reads null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The title line shows the saved text straight away, before the audio service
				// connects.
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// AutoPlayTrack defaults to -1, meaning no track. A value of 0 or more is played once
			// the playlist and the service are both ready.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// There are three paths. If the manager is idle and the list is expandable, a cached load
		// starts and its result arrives as a broadcast. If the manager is idle and nothing needs
		// expanding, the list is built from resources and shown at once. If the manager is busy,
		// no second job is started, and only the spinner shows when it is expanding.
		if (!Audio570049_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio570049_track_types,
					R.array.Audio570049_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// 1 day == 86,400,000 milliseconds
				loadPlaylistCached((!showingTrackInfo && !showInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
                // The storageKey and playlistId built here must match the ones expandPlaylist
                // uses, or sameAs comparisons against the service list could fail. playlistId is
                // the class name, which download intents carry.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio570049/playlist_1009872_841869_570049";
                expander = expander.withResources(this,
                        R.array.Audio570049_track_files,
                        R.array.Audio570049_track_titles,
                        R.array.Audio570049_track_descriptions,
						R.array.Audio570049_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // Builds or updates the adapter, then syncs the cache and handles auto-play.
                refreshPlaylistView();
            }
		}
		else {
			// only for new pages; after a rotation the saved flags are kept
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the expandable flags are recomputed.
				// After recreation the saved values from the bundle are kept.
				refreshAction = Playlist.hasExpandableTracks(this,
						R.array.Audio570049_track_types,
						R.array.Audio570049_track_files);
				playlistExpandable = refreshAction;
			}
			if (Audio570049_PlaylistManager.isExpanding(this)) {
				// A spinner requested before the menu exists is deferred through refreshPending.
				startRefreshSpinner();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
        // The argument -1 takes control colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
	}

	/**
	 * Sets the control colors and applies them to the player controls; -1 derives
	 * them from the toolbar theme.
	 *
	 * @param statusColor
     */
    private void applyToolbarColors(int statusColor) {
		// A statusColor of -1 means derive from the theme. If the theme attribute resolves to 0,
		// controlColor keeps its earlier value.
		if (statusColor == -1) {
			int theme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				controlColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, theme));
			}
		}
		else {
			controlColor = statusColor;
		}
        // accentTint starts equal to controlColor and becomes the theme's inactive variant when a
        // theme exists. The shuffle and repeat icons use it to look dimmed while off.
        accentTint = controlColor;
        int theme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titlebarColor) {
        // A primaryColor of -1 leaves the container background unchanged. The title bar color is
        // passed on either way, where -1 again falls back to the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            // tint the player controls container
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titlebarColor);
    }

	/**
	 * Lowercases ACTIVITY_TYPE and appends a suffix. For example, "Audio" gives "audio_event".
	 */
	private static String buildEventName() {
		return (ACTIVITY_TYPE.toLowerCase()  + "_event");
	}

	@Override
	protected void onStart() {
		super.onStart();
        // The player type is reread from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bindService while the first is still connecting. onStop
		// unbinds when either flag is set.
		if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this,
					AudioService.class);
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so downloads go on after this screen
		// stops.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers go through LocalBroadcastManager, so only broadcasts from this process
		// arrive. The null checks keep repeated onStart calls from registering twice, and onStop
		// unregisters each receiver and sets it back to null.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects, this shows the disabled bar with "no track".
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning from the background, an expandable list is refreshed by asking the
		// manager's status. EXPANDED leads to a new expand, and SAVED to a reload with a one-day
		// max age. Any other status does nothing.
		if (playlistExpandable) {
			// If the playlist manager has EXPANDED, expand again; if it has SAVED,
			// reload the saved list.
			AdHelper.reset();
            PlaylistStatus status = Audio570049_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
            else if (status == PlaylistStatus.SAVED) {
				loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The scroll position and player state go to the activity's private preferences, where
		// refreshPlaylistView reads listIndex back.
		super.onPause();
		savePlaylistState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so the flag is true only
		// during a configuration change after pause.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The current list is handed to the manager and saved, unless the manager is still saving
		// or expanding.
		if (playlistExpandable) {
			// don't interrupt a save or expand that is still running
			if (!Audio570049_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		// The cache walk is cancelled, so it stops touching the playlist and the cache service
		// once the screen stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is needed even when the bind is only pending, because bindService was already
		// called with this connection.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the view references makes the next use look them up again. For titleView this
		// also makes updatePlayerUi take the title from the service.
		titleView = null;
		seekBar = null;
		// This also clears refreshPending, so a stopped screen does not start the spinner when the
		// menu is rebuilt.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled, so no result tries to show dialogs on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This runs only for a configuration change, which is how retainingConfig distinguishes
		// rotation from a real stop.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. A new saved field needs both sides.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// store the item that was last passed to the dialog
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// keep the track info scroll position across a restart
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is refreshed only while dialog 2 is open. Otherwise no
			// TrackInfoScrollY is stored and onCreate falls back to 0.
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**************************************************************************************************************
	 * EXPAND PLAYLIST
	 **************************************************************************************************************/

	private void expandPlaylist() {
		// The manager gets a playlist built without withResources, carrying only id, modes and
		// owner. The tracks come from the resource ids in the intent, and SAVE_AFTER_EXPANDING
		// asks the manager to write PLAYLIST_SAVE_FILENAME afterwards.
		Intent expandIntent = new Intent("com.example.audioplayer.Audio570049.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio570049_PlaylistManager.class);

        // The skeleton playlist must be set on the manager before startService, so that the EXPAND
        // intent finds it when it runs. The key, modes and id match the resource-built list in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio570049/playlist_1009872_841869_570049";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio570049_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager reads the track data from these array resource ids, not from the skeleton
		// playlist.
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio570049_track_files);
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio570049_track_titles);
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio570049_track_descriptions);
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio570049_track_types);
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
		// With SAVE_AFTER_EXPANDING set, the expanded list is written to PLAYLIST_SAVE_FILENAME,
		// so the next cached load can skip expanding.
		expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// the refreshing indicator stays up until expanding is done or onStop()
		startRefreshSpinner();
	}

	/**************************************************************************************************************
	 * PLAYLIST / PLAYBACK
	 **************************************************************************************************************/

    private void refreshPlaylistView() {
        // Before setContentView there is nothing to fill.
        if (playlistView == null) {
            return;
        }
        // The adapter is created once, and later lists are swapped in with setPlaylist, so scroll
        // state and listeners stay in place.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio570049);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Row cache states are rechecked for each new list.
        syncCache();
        // scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index saved by savePlaylistState is restored; 0 is used when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play fires only while the service is stopped, or paused on a different list.
        // Example: the service is paused on this same list and AutoPlayTrack is 4. Nothing plays
        // and the request is dropped, so the user's paused track stays put.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.sameAs(servicePlaylist);
                // play if stopped or if playlist is changed
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.sameAs(servicePlaylist);
                // play if stopped or if playlist is changed
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            // autoPlayPending is cleared only when both the playlist and the service exist.
            // Otherwise it waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Called when the user clicks a track in the list.
     *
     * @param position	position in adapter that was clicked
     */
    @Override
    public final void onTrackClick(int position) {
        // RecyclerView reports NO_POSITION (-1) for rows being removed, so negative positions are
        // ignored.
        if (position < 0) {
            return;
        }
		playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * The local current index moves first, so the row highlight updates even if playback cannot
	 * start. Without an adapter item or a bound service the method stops there.
	 */
	private void playTrackAt(int position) {
	    if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
		if (item == null || audioService == null) {
			return;
		}
		// The service receives this list before the play intent, so TRACK_INDEX indexes into the
		// right list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);
		startService(intent);

		// Clearing titleView makes updatePlayerUi take the title from the service. When the
		// service is not bound, the play intent is also used to bind, and onServiceConnected
		// finishes the UI.
		titleView = null;
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			updatePlayerUi();
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. This is separate from
	 * getPreferences, which keeps the scroll index per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
	}

	@SuppressWarnings("SameParameterValue")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void setShuffleMode(Playlist.Mode shuffleMode, String toastMessage) {
		// update the UI playlist, and the service playlist if there is one
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the local list now. Switching back to SEQUENTIAL only changes the
			// mode field here.
			if (shuffleMode == Playlist.Mode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.Mode.SHUFFLE) {
				// A list that matches this one's order was already shuffled above, which
				// is the case when the service shares this list, so it is not shuffled a second
				// time.
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Because getString defaults to OFF, the result is non-null whenever preferences exist, and
	 * the fallback chain runs only without them. valueOf throws if the stored text names no
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getFallbackRepeat();
			} else {
				// default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * As with getRepeatMode, the stored name wins and SEQUENTIAL is the default. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.Mode getShuffleMode() {
		Playlist.Mode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.Mode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getFallbackShuffle();
			}
			else {
				// if all else is null, use default
				shuffleMode = Playlist.Mode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		// find index for topmost item showing completely
        if (layoutManager != null) {
            // The position is NO_POSITION when no row is fully visible, for example with an empty
            // list. It is then stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state and current index are written beside the scroll
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**************************************************************************************************************
	 * OPTIONS MENU
	 **************************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh items are dropped here when they are not wanted, so later findItem
		// calls return null for them.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// share icon
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refresh icon
		if (refreshAction) {
			// The item is kept so the spinner can be attached. A spinner requested before the menu
			// existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set check marks for selected shuffle / repeat type
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.Mode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem selectedItem = shuffleMenu.findItem(shuffleMode == Playlist.Mode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem selectedItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						selectedItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						selectedItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						selectedItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						selectedItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set handled return true. Everything else goes to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Saving first lets refreshPlaylistView restore the scroll position after the
				// expanded list arrives.
				handled = true;
				// save current scroll position and play state
				savePlaylistState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a loaded playlist. The control-bar button has
				// no such check.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.Mode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
                String message = "";
                // The choice runs in this order: the service's track title plus its address; then
                // the local current item through getShareText; then the app name. Example: the
                // title "Song" with address u gives listening_to("Song") followed by a space and
                // u. A title equal to no_track is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
					if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    // append the track's url where it should be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = getShareText(playlist.currentItem());
                }
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isServicePlayingPlaylist() {
		// True only when the service exists and holds a list that sameAs matches this screen's
		// list. Controls use it to decide whether to drive the service or only the local list.
		return (audioService != null && playlist != null &&
				playlist.sameAs(audioService.getPlaylist()));
	}

	/**************************************************************************************************************
	 * CONTEXT MENU
	 **************************************************************************************************************/

	/**
	 * Builds the track-specific context menu.
	 *
	 * @param menu
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// An invalid index adds no items, so no menu appears. Each item stores the index as its id
		// and the action as its group.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.itemAt(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(VIEW_TRACK_INFO_CONTEXT_GROUP_ID,
						index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio, as hasVoiceService reports.
			if (ringtoneAllowed && hasVoiceService()) {
				menu.add(SET_RINGTONE_CONTEXT_GROUP_ID,
						index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(SET_NOTIFICATION_SOUND_CONTEXT_GROUP_ID,
						index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(SET_ALARM_SOUND_CONTEXT_GROUP_ID,
						index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_TRACK_CONTEXT_GROUP_ID,
						index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// separate element id and group id
		int index = item.getItemId();
		// Items without a track index, id -1, belong to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		switch(group) {
			// Setting a sound needs two steps. Without write-settings access, requestWriteSettings
			// asks first and onActivityResult continues. With access, the code goes straight to
			// the storage permission check.
			case SET_RINGTONE_CONTEXT_GROUP_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(WRITE_PERMISSION_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettings(WRITE_PERMISSION_REQUEST_SET_RINGTONE,
								index);
					}
				}
				break;
			case SET_NOTIFICATION_SOUND_CONTEXT_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(WRITE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
								index);
					} else {
						requestWriteSettings(
								WRITE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
								index);
					}
				}
				break;
			case SET_ALARM_SOUND_CONTEXT_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								WRITE_PERMISSION_REQUEST_SET_ALARM_SOUND,
								index);
					} else {
						requestWriteSettings(
								WRITE_PERMISSION_REQUEST_SET_ALARM_SOUND,
								index);
					}
				}
				break;
			case SHARE_TRACK_CONTEXT_GROUP_ID:
				// The item's share text is used, wrapped in listening_to. On an empty result the
				// app name is used instead.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(index);
						if (audioItem != null) {
							String message = getShareText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case VIEW_TRACK_INFO_CONTEXT_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Storing the item before showDialog matters: onPrepareDialog for dialog 3
						// reads pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Queues a download that starts playback when finished. The play intent is wrapped in
			// a PendingIntent and fired by the cache service. Live streams and items without a
			// source are skipped.
			case DOWNLOAD_TRACK_CONTEXT_GROUP_ID: {
				if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.hasSource()) {
                        // live streams are never downloaded
                        if (!audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, two PendingIntents of the same code and matching intent
                            // would be the same token, and one download's launch could pick up
                            // another's extras.
                            int pendingId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String track_title = audioItem.title;

                            Intent launchIntent = new Intent("com.example.audioplayer.audio.action.PLAY",
                                    null, this, AudioService.class);
                            launchIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
                            launchIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                launchIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            launchIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
									Audio570049_PlaylistManager.getActionPrefix());

                            // include the track title for the notification
                            if (track_title != null && !track_title.isEmpty()) {
                                launchIntent.putExtra("com.example.audioplayer.extra.TITLE", track_title);
                            }
                            // lets the service reload the playlist if needed
                            Intent playlistIntent = Audio570049_PlaylistManager.createLoadIntent(this,
									PLAYLIST_SAVE_FILENAME);
                            launchIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            playlistIntent,
                                            0));

                            // started once the download is complete
                            PendingIntent launchPendingIntent =
                                    PendingIntent.getService(this,
                                            pendingId,
                                            launchIntent,
                                            0);
                            if (launchPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
											audioItem.uri,
                                            false,
                                            true,
                                            launchPendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI",
											audioItem.uri);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT",
											launchPendingIntent);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
				}
				break;
            }
			// Queues a download with no autoplay, either directly or through a DOWNLOAD intent.
			case QUEUE_PROGRESS_CONTEXT_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(index);
					if (audioItem != null && audioItem.hasSource()) {
						if (!audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri);
							} else {
								Intent cacheIntent =
										new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case CANCEL_ALL_PROGRESS_CONTEXT_GROUP_ID:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.itemAt(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PLAY_TRACK_CONTEXT_GROUP_ID:
				playTrackAt(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case STREAM_TRACK_CONTEXT_GROUP_ID:
				playTrackAt(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_TRACK_CONTEXT_GROUP_ID:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Other rows are ignored.
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.sameAs(audioService.getPlaylist());
					if (isServicePlaylist
							&& playlist.isCurrent(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case STOP_TRACK_CONTEXT_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.sameAs(audioService.getPlaylist());
					if (isServicePlaylist
							&& playlist.isCurrent(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case RESET_POSITION_CONTEXT_GROUP_ID:
				if (audioService != null && playlist != null) {
					// The current track is sought to 0 and its stored progress cleared. For other
					// rows only the stored progress is cleared, which needs the cache service.
					// Rows are redrawn only when something changed.
					boolean updateCurrentRow = false;
					boolean isServicePlaylist = playlist.sameAs(audioService.getPlaylist());
					if (isServicePlaylist
							&& playlist.isCurrent(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(index), 0);
						}
						updateCurrentRow = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(index), 0);
							updateCurrentRow = true;
						}
					}
					if (updateCurrentRow) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_TRACK_CONTEXT_GROUP_ID:
				// Removes the cached file for the item, directly or through a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent cacheIntent =
									new Intent("com.example.audioplayer.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra(
									"com.example.audioplayer.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);

		}
		// Every group reached here returns true, even when its checks skipped the action.
		return true;
	}

    private void requestStoragePermission(int request, int trackIndex) {
        // The request and track index are stored before any asynchronous step. The dialog and
        // permission callbacks read them back, because Android returns only the request code.
        pendingRequest = request;
        pendingArg = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale, the dialog's OK button requests the permission under
                // pendingRequest. Cancel, back and any other button clear the pending state.
                showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// cancel
										pendingRequest = -1;
										pendingArg = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio570049.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequest);
										break;
									default:
										pendingRequest = -1;
										pendingArg = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingArg = -1;
							}
						});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
            }
        }
        else {
            // permission is already granted
            switch(request) {
                // When the permission is already held, the request is carried out at once and
                // cleared.
                case WRITE_PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingArg = -1;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNo,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons and tells them apart by the which value. The cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNo)
                .setNegativeButton(android.R.string.cancel, yesNo)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including unknown codes passed to super.
        pendingRequest = -1;
        pendingArg = -1;
    }

    private void requestWriteSettings(int request, int trackIndex) {
        pendingRequest = request;
        pendingArg = trackIndex;
        // OK opens the system write-settings screen for this package; the result comes back in
        // onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST. Negative, cancel and any other
        // button drop the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// cancel
								pendingRequest = -1;
								pendingArg = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.norbelix.Houceine_Eljassmi"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							}
							default:
								pendingRequest = -1;
								pendingArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingArg = -1;
					}
				});
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

	void onTrackInfoReady(final AudioItem item, final TrackMetadata meta) {
		// Fields are cleared before the post. A dialog 3 prepared in between then sees no pending
		// item and does not start a second fetch.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Dialogs are shown from the handler's thread. The fetch callbacks may arrive on
			// another thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);	// loading track info
					// A null or empty result shows only the title and hides the stream section.
					if (meta == null || meta == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						if (meta.summary().length() > 0) {
							// The summary goes under the title after two line separators. Example:
							// "Radio" with summary "Jazz" gives "Radio", a blank line, then
							// "Jazz".
							trackInfoTitle = item.title + newline + newline + meta.summary();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines of stream statistics. A non-zero streamStatus reads as
						// online; 0 reads as offline.
						trackInfoShoutcast =
								getString(meta.streamStatus != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline
								) + newline +
										getString(R.string.metadata_current_listeners,
												meta.currentListeners, meta.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners,
												meta.peakListeners) + newline +
										getString(R.string.metadata_max_listeners,
												meta.maxListeners) + newline +
										getString(R.string.metadata_bitrate,
												meta.bitrate);
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those rows for
					// this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showDialog(2) triggers onPrepareDialog, which reads these fields. The scroll
					// position is reset so a new result opens at the top.
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackLink(item.uri);
				}
			});
		}
	}

	/**
	 * Brings the cache state of the rows up to date once the playlist and the cache service exist.
	 */
	private void syncCache() {
		if (playlist != null && cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and services through this reference, so it must be set
			// before execute.
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	// Ends the fetch for dialog 3: the task and its item are dropped
	void dismissLoadingState() {
		pendingTask = null;
		pendingItem = null;
	}

	// A new result opens scrolled to the top
	void refreshTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	// Dialog 2 is built afresh for the next result
	void resetTrackInfoState() {
		removeDialog(2);
	}

	// true if the url differs from the last one whose html could not be read
	private boolean isNewTrackLink(String url) {
		// A null address counts as not new. Example: if lastBadHtml is "x" and the url is "x", the
		// result is false and the dialog shows only the title.
		return url != null &&
				!url.equals(lastBadHtml);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are built once per id and reused until removeDialog. Each build of
		// dialog 2 inflates a new view and stores it in trackInfoView.
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing clears showingTrackInfo, so the dialog is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
			case 3:
				// shown while the track info is loading
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the fetch and removes dialog 3, so the next
				// request creates it fresh. Without a running task the cancel only closes it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog2) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
                return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on each show of dialog 2. Each optional section shows its heading, line and text
		// only for a non-empty value; otherwise all three are GONE. The title falls back to
		// track_has_no_title.
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					tv.setText(trackInfoTitle);
				}
				else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}

			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// restore the saved scroll position
					final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Runs on each show of dialog 3 and starts the fetch for pendingItem. Live streams
			// fetch stream metadata unless the address failed last time. Assets are read from the
			// APK, and anything else is fetched remotely.
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.source.isLive()) {
					if (isNewTrackLink(item.uri)) {
						pendingItem = item;
						final AudioItem finalItem = item;
						MetadataFetchListener listener = new MetadataFetchListener() {
							@Override
							public void onTrackInfoDownloaded(TrackMetadata meta) {
								onTrackInfoReady(finalItem, meta);
							}

							@Override
							public void onTrackInfoFailed(String badHtml, int code) {
								// The address is kept for -1 and -3, then dialog 3 closes with a
								// message.
								new Audio570049FetchListener(Audio570049.this, finalItem).onTrackInfoFailed(badHtml, code);
								dismissLoadingState();
								handler.post(new Audio570049ErrorRunnable(Audio570049.this));
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
					else {
						// A known bad address skips the network, and empty metadata shows just the
						// title.
						onTrackInfoReady(item, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					final AudioItem finalItem = item;
					MetadataFetchListener listener = new MetadataFetchListener() {
						@Override
						public void onTrackInfoDownloaded(final TrackMetadata meta) {
							onTrackInfoReady(finalItem, meta);
						}
					};
					if (item.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(listener);
						pendingTask = task;
						try {
							// assets live in the playlist's folder, if it has one
							String uri = item.uri;
							String folder = playlist.folderPath;
							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoReady(finalItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteFetchTask task = new RemoteFetchTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Nothing to fetch, for example after cancellation. Removal is posted instead of
				// done inside the prepare callback.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system settings screen, the code trusts canWriteSettings, not
		// resultCode. When access is now granted, it continues to the storage permission step with
		// the saved request and track.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingArg != -1) {
					requestStoragePermission(pendingRequest, pendingArg);
				}
			}
			else {
				pendingRequest = -1;
				pendingArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @return	true if this device has a phone radio (or no telephony service at all)
	 */
	private boolean hasVoiceService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device without a telephony service counts as having a radio. Only PHONE_TYPE_NONE
		// rules it out.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts SetRingtoneService for the track.
	 *
	 * @param positionInPlaylist
	 * @param ringtoneType	1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setTrackAsSound(int positionInPlaylist, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a playlist and a valid index. Each
		// failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(positionInPlaylist)) {
					audioItem = playlist.itemAt(positionInPlaylist);
				}
				if (audioItem != null) {
					// Live streams cannot become sounds. The toast names the chosen type through
					// getRingtoneTypeLabel.
					if (audioItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					// ringtones only on phones
					else if (hasVoiceService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service gets the item, the playlist folder and the type. Its outcome
						// comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						ringtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER",
								playlist.folderPath);
						ringtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		// The three RingtoneManager types map to labels, and anything else throws. Callers in this
		// class pass only those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Get the text for sharing the item.
	 *
	 * @param item AudioItem whose text should be prepared for use in share Intent
	 * @return
	 */
	private String getShareText(AudioItem item) {
		// Example: title "Song", album "Live" and artist "Band" give "Song (Live, Band)"; with
		// only an artist, "Song (Band)". When hasUri holds, the uri is appended after a
		// space. Without a title, the uri alone is used. The result is always wrapped in
		// listening_to.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Example: album "Live" and year "1999" with no artist give "Song (Live,
					// 1999)"; only a year gives "Song (1999)".
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;

				if (item.hasUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the player control buttons.
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Each control button routes through this method, identified by view id.
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			// Play hands this list to the service and starts the current index, or 0 without a
			// list. It needs a bound service and does not bind.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
				playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			// While the service plays this list, prev and next go to the service. Otherwise only
			// the local current index moves and rows redraw, with no playback.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(
						audioService.getPrevAction(), null,
						this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and confirms with a toast.
			Playlist.Mode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.Mode.SEQUENTIAL) {
				setShuffleMode(Playlist.Mode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.Mode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**************************************************************************************************************
	 * REFRESH SPINNER
	 **************************************************************************************************************/

	private void startRefreshSpinner() {
		// The spinner is the menu item's action view. Without the item yet, refreshPending defers
		// it to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else {
			// start once the menu item exists
			refreshPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			// Removing the action view restores the normal refresh icon.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call, because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is live only while the service plays this list. Otherwise everything is
			// reset to the idle "no track" state.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// Max is the service's duration, so the positions from getPosition map
					// directly onto the bar.
					seekBar.setMax(duration);
					// The title is taken from the service when the view was dropped or no real
					// status text is shown, so a local status message is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The progress loop is started only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. User drags seek only while the service
				// still plays this list, though the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar ignored) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar ignored) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTitleBlink();
                // Rows redraw so no row still shows a play state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**************************************************************************************************************
	 * EXPANDER / PLAYBACK BROADCAST RECEIVERS
	 **************************************************************************************************************/

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for any other list are ignored, so another screen's playback does not
			// change this bar.
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			else if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.example.audioplayer.extra.STATE");
				intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState constant; valueOf throws for any
				// other text and for null.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
					// Preparing already shows the pause button, with the time reset.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;
					// Paused shows the play button and blinks the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						// Stopped clears a real title but keeps the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// refresh the list for the new play status
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when missing.
					int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives after the player stopped, while a
				// real title is showing, blanks the title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// text arriving after the player stopped is not shown
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {
            }
			else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				// Service errors appear in the title line; a null message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	private void loadPlaylistCached(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
		// receiver turns into an expand. The max age goes along as MAX_AGE_MILLISECS.
		Intent loadIntent = new Intent("com.example.audioplayer.Audio570049.PlaylistManager.action.LOAD", null, this,
				Audio570049_PlaylistManager.class);
		loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
		loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.example.audioplayer.Audio570049.PlaylistManager.action.SAVE", null, this,
				Audio570049_PlaylistManager.class);
		saveIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
		// The manager saves whatever its current playlist is, so this list is set there before the
		// SAVE intent starts.
		Audio570049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the pause button while playing, the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and the service holds this list. Exactly one
		// of the two buttons is visible when both exist.
		boolean playing = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.Mode shuffleMode) {
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				// SHUFFLE keeps the current drawable and only switches to the full control tint.
				case SHUFFLE:
					shuffleButton.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK swaps in the repeat-one icon. The on modes use controlColor, and OFF or
			// unknown modes use the dimmed accentTint.
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(primary);
					repeatButton.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(controlColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the title survives in the
		// instance state and is restored in onCreate.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void hideTitleBlink() {
		// Stopping the blinker forces the time visible again, so it never stays hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the newly loaded playlist to the service, carrying over the service's
	 * current track and state when the service holds the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds an equal list, its current track and state carry over to
		// the new list before it is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// Callers assign playlist to the new list before calling, so this compares the
				// service's list with the new one. When isSameObject holds, no index mapping is needed
				// and only the state is copied.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					int serviceTrack = servicePlaylist.currentIndex();
					// The service list's index may no longer point at the playing item. The item
					// is then searched in the new list, first as an item and then by its address.
					// Example: the service plays item X at index 3, the new list has X at 5, and
					// the new list's current index becomes 5.
					if (serviceTrack == -1 || !AudioItem.same(servicePlaylist.itemAt(serviceTrack),
							audioService.getCurrentItem())) {
						// look the player's current item up in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = newPlaylist.indexOf(currentItem);
							if (serviceTrack == -1) {
								serviceTrack = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							serviceTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrack)) {
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The player state is copied even when the lists are the same object.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Reported to analytics and lowercased by buildEventName.
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**************************************************************************************************************
	 * ADAPTER ITEM ACTION BROADCAST RECEIVERS
	 **************************************************************************************************************/

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED replaces the screen list with the manager's list, reapplies the saved modes,
			// syncs the service, redraws and saves.
			if ("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service only gets the list if it has none or the same one
				boolean updateService = true;
				// Computed before the playlist is replaced, so the check compares the service's
				// list with the old screen list. A service without a list is also updated.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Mode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio570049_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					// Saved preferences override whatever modes the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading writes the list back to PLAYLIST_SAVE_FILENAME.
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, an expand starts, which saves the result afterwards.
				expandPlaylist();
			}
			else if ("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as LOADED, but without saving, since the manager already saved,
				// and without a UI refresh. The spinner stops even when no list came back.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Mode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio570049_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.example.audioplayer.Audio570049.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus. Only an expand error changes the
				// UI, by stopping the spinner.
				String error = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of each playlist track in line with the cached files
	 * and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the activity's fields from the background thread; syncCache sets this
		 * before execute.
		 */
		Audio570049 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// One run walks every playlist row once and reconciles the cache records with files
			// and the player. The result is whether any row needs redrawing.
			if (activity.playlist != null && activity.cacheService != null) {
				// Network state is sampled once for the whole run.
				boolean hasConnection = NetworkState.isConnected();
				boolean wifiMode = NetworkState.isWifi();
				boolean repopulateList = false;
				if (activity.audioService != null) {
					boolean servicePlayPause = activity.playlist.sameAs(
							activity.audioService.getPlaylist());
					// When the service plays another list, servicePlayPause is false, which also
					// stops the current-row status updates below.
					AudioItem currentItem = servicePlayPause ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					String url;
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each row, so the walk stops early once
						// syncCache or onStop cancels it.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// if the cached file is gone, unset the cache flag
								if (cacheItem.flagged) {
									boolean fileTracked =
											hasConnection && activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(
													cacheItem.fileName)
											).exists();
									if (!fileTracked) {
										activity.cacheService.setFlag(url, false);
										repopulateList = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileTracked = hasConnection && activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(
													cacheItem.fileName)).exists();
									if (fileTracked) {
										activity.cacheService.setFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.NONE);
									}
									repopulateList = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// On Wi-Fi, queued downloads are requested now; live streams are
								// skipped.
								if (wifiMode &&
										cacheStatus == CacheItem.Status.QUEUED) {
									if (item.hasSource()) {
										if (!item.source.isLive()) {
											activity.cacheService.requestDownload(item.uri);
										}
									}
								}
								// items shown as playing that are not the current track are stopped
								else if (cacheStatus == CacheItem.Status.PLAYING ||
										cacheStatus == CacheItem.Status.STREAMING) {
									if (!servicePlayPause || !isCurrent) {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.STOPPED);
										repopulateList = true;
									}
								}
							}
							// The current row's status is set from the service, as STREAMING or
							// PLAYING while playing and PAUSED while paused.
							if (servicePlayPause && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreamingNow()) {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.STREAMING);
									}
									else {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.PLAYING);
									}
									repopulateList = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.Status.PAUSED);
									repopulateList = true;
								}
							}
						}	// next audioItem
					}
				}
				else {
					// Without a service only the flag and DOWNLOADED checks run, so play statuses
					// stay as they are.
					int count = activity.playlist.size();
					String url;
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// if the cached file is gone, unset the cache flag
								if (cacheItem.flagged) {
									boolean fileTracked =
											hasConnection && activity.cacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.getPath(
															cacheItem.fileName)).exists();
									if (!fileTracked) {
										activity.cacheService.setFlag(url, false);
										repopulateList = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileTracked = hasConnection && activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getPath(
													cacheItem.fileName)).exists();
									if (fileTracked) {
										activity.cacheService.setFlag(url, true);
									}
									else {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.NONE);
									}
									repopulateList = true;
								}
							}
						}	// next audioItem
					}
				}
				changed = repopulateList;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object resultObject) {
			// Runs on the main thread. A cancelled task never redraws, even if it had changed
			// records.
			Boolean changed = (Boolean) resultObject;
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
