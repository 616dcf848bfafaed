/*
 * Drives the audio screens through their buttons, rows, indicators and menu items as a user would,
 * then checks AudioService state, the screen's views, the foreground notification and share
 * intents. Each step waits through harness.until for the state it expects, and the main looper is
 * advanced with idleFor so that timed work on the main thread runs. Responses from the harness's
 * server feed the tracks, and Robolectric's ShadowMediaPlayer can be told to throw for a given
 * data source to test error messages.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * Playback driven from the screens as a user drives them, with Robolectric's media player standing
 * in for audio output; then the rules at the end of a track and on errors.
 */
public class PlaybackTest extends HarnessTest {


    /**
     * Looked up anew on each call rather than kept in a field.
     */
    private AudioService service() {
        return harness.service(AudioService.class);
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The always-true condition does not wait on the click's result, so callers follow each
        // click with playing or another until.
        harness.until(() -> true);
    }

    private void playing(String track) {
        // Matches on the title as well as isPlaying, so a step from one playing track to another
        // is waited for and not taken as done at once.
        harness.until(() -> service().isPlaying() && service().getCurrentItem().title.equals(track));
    }

    @Test
    public void theButtonsPlayPauseSkipAndSeek() {
        Audio570024 screen = harness.start(Audio570024.class);
        // Play with no track picked starts the first row, Chime, whose row state marker is then
        // shown.
        click(screen, R.id.play);
        playing("Chime");
        assertEquals("Chime", title(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, AppHarness.rows(screen).getChildAt(0).findViewById(R.id.row_state).getVisibility());

        click(screen, R.id.pause);
        harness.until(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 600 ms paused the current-time label is expected hidden; it is visible again once
        // next starts playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        playing("Morning Walk");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.prev);
        playing("Chime");

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would; 2000 ms
        // shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.until(() -> service().getPosition() >= 2000);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedFromTheIndicatorsAndTheMenu() {
        Audio570049 screen = harness.start(Audio570049.class);
        // Two taps on the repeat indicator end on ALL_TRACKS, which is kept in the screen's shared
        // preferences.
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.example.audioapp.AudioActivity", 0).getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.Mode.SHUFFLE, harness.service(AudioService.class).getFallbackShuffle());

        // Row 2 of this screen is Example Jazz, which becomes index 2 of the service's playlist.
        AppHarness.rows(screen).getChildAt(2).performClick();
        playing("Example Jazz");
        Playlist playlist = service().getPlaylist();
        for (int step = 0; step < 4; step++) {
            click(screen, R.id.next);
        }
        // four steps through a shuffled list of four wrap around to the same track
        playing("Example Jazz");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // With single repeat, 4500 ms of playback restarts the same track at index 2 instead of
        // moving on.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        playing("Example Jazz");
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void theEndOfTheLastTrackWrapsAroundWithRepeatAllAndStopsWhenRepeatIsOff() {
        Audio570024 screen = harness.start(Audio570024.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Row 3, Episode 1, is the last of four rows; with repeat all, its end moves to Chime, the
        // first.
        AppHarness.rows(screen).getChildAt(3).performClick();
        playing("Episode 1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        playing("Chime");

        // With repeat off, the same end stops the service, shows play again and puts the no_track
        // string in the title.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        AppHarness.rows(screen).getChildAt(3).performClick();
        playing("Episode 1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        harness.until(() -> service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), title(screen));
    }

    @Test
    public void stopAndShareFromTheOptionsMenu() {
        Audio570024 screen = harness.start(Audio570024.class);
        AppHarness.rows(screen).getChildAt(1).performClick();
        playing("Morning Walk");
        // The share text is "Listening to ", the title, and the track's URL.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Walk " + AppHarness.MORNING, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        harness.until(() -> service().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Sharing from row 3's context menu works while the service is stopped, and for the
        // episode the text adds its details in brackets.
        assertTrue(harness.pick(screen, 3, R.string.audio_context_menu_share));
        assertEquals("Listening to Episode 1 (Example Studio, Garden Talk, 2025) " + AppHarness.EPISODE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadThatEndsWhileNoScreenRunsReloadsThePlaylistAndPlaysItsTrack() {
        // The latch holds the 60000-byte download half sent, so the cache item stays DOWNLOADING
        // while the screen is destroyed and the service killed.
        CountDownLatch release = new CountDownLatch(1);
        harness.server.serveSlowly(AppHarness.MORNING, "audio/mpeg", new byte[60000], release);
        ActivityController<Audio570024> launch = Robolectric.buildActivity(Audio570024.class).setup();
        Audio570024 screen = launch.get();
        harness.until(() -> AppHarness.rows(screen).getAdapter() != null && AppHarness.rows(screen).getAdapter().getItemCount() == 4);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_download));
        harness.until(() -> AudioCacheMap.sharedItem(AppHarness.MORNING).status == CacheItem.Status.DOWNLOADING);
        launch.pause().stop().destroy();
        harness.kill(AudioService.class);
        // The playlist manager must have saved the playlist before the download is let finish.
        harness.until(() -> Audio570024_PlaylistManager.getStatus(harness.app) == PlaylistStatus.SAVED);

        // When the download ends, the service must start again on its own with the screen's
        // playlist and play the downloaded file instead of streaming it.
        release.countDown();
        harness.until(() -> harness.isRunning(AudioService.class) && service().isPlaying());
        assertEquals("Morning Walk", service().getCurrentItem().title);
        assertEquals(Audio570024.class.getName(), service().getPlaylist().playlistId);
        assertFalse(service().isStreamingNow());
    }

    @Test
    public void playingShowsANotificationThatOpensThePlayingScreen() {
        Audio570049 screen = harness.start(Audio570049.class);
        AppHarness.rows(screen).getChildAt(1).performClick();
        playing("Evening Rain");
        // The notification's text is the track title, and its content intent opens this screen
        // with fromNotification set.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Evening Rain", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio570049.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aBadTrackAndAPlayerErrorShowTheirMessage() {
        Audio570024 screen = harness.start(Audio570024.class);
        // Index 9 is past the four tracks, so the title reports "Unable to play 9".
        harness.app.startService(new Intent(AudioService.ACTION_PLAY, null, harness.app, AudioService.class)
                .putExtra("com.example.audioplayer.extra.TRACK_INDEX", 9));
        harness.until(() -> title(screen).equals("Unable to play 9"));

        // Makes the shadow player throw this IOException for Morning Walk's data source, so
        // picking row 1 fails, and the service ends stopped with no track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(harness.app, android.net.Uri.parse(AppHarness.MORNING)), new IOException("refused"));
        AppHarness.rows(screen).getChildAt(1).performClick();
        harness.until(() -> title(screen).equals("Unable to play Morning Walk"));
        assertTrue(service().isStopped());
        assertFalse(service().hasTrack());
    }
}
