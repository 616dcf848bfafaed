/*
 * Exercises AudioCacheService through the playlist screens and by direct calls, with the inherited
 * harness serving the example hosts and running services and the main looper until a condition
 * holds. Screen tests long-press row 1, pick a context-menu entry, and then watch the cache item
 * for that row's URL and the row's cache label. Direct tests call switchFile, requestDownload,
 * setStatus, deleteCache and mergeAndDelete, then read the map file back with AudioCacheMap.load.
 * Responses held by a CountDownLatch keep a download running while the test acts on it.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache from the rows' context menus: download and play, queue, cancel, start over
 * and delete, the rows' cache state, and the cache map kept in its file; then the rules of
 * downloading and merging.
 */
public class CacheTest extends HarnessTest {


    /**
     * The lookup is repeated inside each polled condition, so every poll sees the item's current
     * state.
     */
    private static CacheItem item(String url) {
        return AudioCacheMap.sharedItem(url);
    }

    /**
     * Waits for the download to finish, then checks that the file exists and that the row's cache
     * label reads as downloaded.
     */
    private void downloaded(Activity screen, int row, String url) {
        harness.until(() -> item(url).flagged && item(url).status == CacheItem.Status.DOWNLOADED);
        assertTrue(new File(item(url).fileName).isFile());
        assertEquals(screen.getString(R.string.status_downloaded), AppHarness.rowText(screen, row, R.id.row_cache));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWhenDone() {
        // Row 1 of this screen is the Morning Walk track, which the harness serves as 40000 bytes.
        // The download entry both saves the track and starts playing it.
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_download));
        downloaded(screen, 1, AppHarness.MORNING);
        AudioService player = harness.service(AudioService.class);
        harness.until(() -> player.isPlaying() && player.getCurrentItem().title.equals("Morning Walk"));
        // Playback is not streamed, so the player is reading the downloaded file, whose length
        // matches the 40000 bytes served.
        assertFalse(player.isStreamingNow());
        assertEquals(40000, new File(item(AppHarness.MORNING).fileName).length());
    }

    @Test
    public void aQueuedDownloadIsSavedAndCanBeDeletedAgain() {
        Audio570049 screen = harness.start(Audio570049.class);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_queue));
        downloaded(screen, 1, AppHarness.RAIN);
        String path = item(AppHarness.RAIN).fileName;
        assertFalse(harness.service(AudioService.class).isPlaying());

        // Deleting removes the file, clears the flag, returns the status to READY and empties the
        // row's cache label.
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_delete));
        harness.until(() -> !new File(path).exists());
        assertFalse(item(AppHarness.RAIN).flagged);
        assertEquals(CacheItem.Status.READY, item(AppHarness.RAIN).status);
        assertEquals("", AppHarness.rowText(screen, 1, R.id.row_cache));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        // The latch holds the slow response, so the download stays in DOWNLOADING until the cancel
        // has been delivered.
        CountDownLatch release = new CountDownLatch(1);
        harness.server.serveSlowly(AppHarness.MORNING, "audio/mpeg", new byte[200000], release);
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_queue));
        harness.until(() -> item(AppHarness.MORNING).status == CacheItem.Status.DOWNLOADING);
        assertEquals(screen.getString(R.string.status_downloading), AppHarness.rowText(screen, 1, R.id.row_cache));
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_cancel_download));
        // The start sent by the cancel entry is run before the latch is released, so the cancel
        // reaches the service while the transfer is still held.
        harness.deliverStarts();
        release.countDown();
        harness.until(() -> item(AppHarness.MORNING).status == CacheItem.Status.CANCELLED);
        assertFalse(item(AppHarness.MORNING).flagged);
        assertFalse(new File(item(AppHarness.MORNING).fileName).exists());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsMarkedInItsOwnFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        harness.server.serveSlowly(AppHarness.RAIN, "audio/mpeg", new byte[30000], release);
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.switchFile(AudioCacheMap.SHARED_FILE);
        cache.requestDownload(AppHarness.RAIN);
        harness.until(() -> cache.getItem(AppHarness.RAIN).status == CacheItem.Status.DOWNLOADING);
        cache.switchFile("other.dat");
        release.countDown();
        // Loading fails until the file has been written, and that failure counts as not yet.
        harness.until(() -> {
            try {
                return AudioCacheMap.load(harness.app, AudioCacheMap.SHARED_FILE).isCached(AppHarness.RAIN);
            } catch (IOException e) {
                return false;
            }
        });
        assertFalse(cache.isTracked(AppHarness.RAIN));
        assertTrue(new File(AudioCacheMap.load(harness.app, AudioCacheMap.SHARED_FILE).getPath(AppHarness.RAIN)).isFile());
    }

    @Test
    public void startingOverForgetsTheSavedPosition() {
        // Seeks to 3000 ms and pauses, which stores the position as the item's progress. Resetting
        // the position then sets the progress back to 0 at once and moves the player back to 0.
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_download));
        AudioService player = harness.service(AudioService.class);
        harness.until(() -> player.isPlaying());
        player.seekTo(3000);
        harness.until(() -> player.getPosition() >= 3000);
        screen.findViewById(R.id.pause).performClick();
        harness.until(() -> item(AppHarness.MORNING).progress >= 3000);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_reset_position));
        assertEquals(0, item(AppHarness.MORNING).progress);
        harness.until(() -> player.getPosition() == 0);
    }

    @Test
    public void theCacheMapIsSavedWithItsFileAndLoadedByTheNextService() {
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 1, R.string.audio_context_menu_queue));
        downloaded(screen, 1, AppHarness.MORNING);
        String path = item(AppHarness.MORNING).fileName;
        harness.kill(AudioCacheService.class);
        // The killed service may queue one more save of its map: the map is dropped only once
        // every save has ended, or that save would write the next service's empty map instead.
        harness.until(() -> harness.app.getFileStreamPath(AudioCacheMap.SHARED_FILE).isFile() && !harness.isRunning(AudioCacheSaver.class));
        // Dropping the static map forces the next service to read the cache from the saved file.
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, null);

        // kill removed the old controller, so this call builds a new service instance.
        AudioCacheService next = harness.service(AudioCacheService.class);
        next.switchFile(AudioCacheMap.SHARED_FILE);
        harness.until(() -> next.isCached(AppHarness.MORNING));
        assertEquals(path, next.getPath(AppHarness.MORNING));
    }

    /**
     * Reads the file afresh on each call, and treats a load failure as false so the method can be
     * polled before the file exists.
     */
    private boolean savedStatusIs(String url, CacheItem.Status status) {
        try {
            return AudioCacheMap.load(harness.app, AudioCacheMap.SHARED_FILE).getStatus(url) == status;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedWhenTheServiceEnds() throws Exception {
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.switchFile(AudioCacheMap.SHARED_FILE);
        // Lets the load started by switchFile finish before the status is changed.
        harness.settle();
        cache.setStatus(AppHarness.MORNING, CacheItem.Status.QUEUED);
        listen("SAVED");
        harness.app.startService(new Intent("com.example.audioplayer.AudioCache.action.SAVE_CACHE", null, harness.app, AudioCacheService.class));
        harness.deliverStarts();
        // The saver writes the map on its own thread; its SAVED broadcast waits on the main looper.
        long end = System.currentTimeMillis() + 15000;
        // Polls the file directly with sleeps instead of harness.until, so the main looper is not
        // run during the wait.
        do {
            Thread.sleep(10);
        } while (!savedStatusIs(AppHarness.MORNING, CacheItem.Status.QUEUED) && System.currentTimeMillis() < end);
        assertTrue(savedStatusIs(AppHarness.MORNING, CacheItem.Status.QUEUED));
        // This change is made after the saver has written QUEUED, so only the save on destroy can
        // record CANCELLED.
        cache.setStatus(AppHarness.MORNING, CacheItem.Status.CANCELLED);
        // The SAVED broadcast is heard only after the main looper has been run.
        harness.until(() -> !heard.isEmpty());
        harness.kill(AudioCacheService.class);
        harness.until(() -> savedStatusIs(AppHarness.MORNING, CacheItem.Status.CANCELLED));
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // Builds an older per-screen map that holds one downloaded file and saves it under the
        // name the Audio570049 screen merges. Starting that screen must move the entry into the
        // shared map, delete the old map file, and set notfound_Audio570049_cache.dat in the
        // service's preferences.
        File legacyFile = new File(harness.app.getCacheDir(), "old.mp3");
        assertTrue(legacyFile.createNewFile());
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(AppHarness.RAIN, legacyFile.getPath());
        legacy.setFlag(AppHarness.RAIN, true);
        legacy.setStatus(AppHarness.RAIN, CacheItem.Status.DOWNLOADED);
        legacy.save(harness.app, "Audio570049_cache.dat");

        harness.start(Audio570049.class);
        harness.until(() -> item(AppHarness.RAIN).flagged);
        assertEquals(legacyFile.getPath(), item(AppHarness.RAIN).fileName);
        harness.until(() -> !harness.app.getFileStreamPath("Audio570049_cache.dat").exists());
        assertTrue(harness.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio570049_cache.dat", false));
    }

    /**
     * listen replaces this list, and it starts empty so a test that never listens sees no
     * broadcasts.
     */
    private List<Intent> heard = new ArrayList<>();

    private void listen(String action) {
        heard = harness.hear("com.example.audioplayer.AudioCache.broadcast." + action);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndNothingIsFetchedOffline() {
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.switchFile(AudioCacheMap.SHARED_FILE);
        listen("ALREADY_IN_CACHE");
        // The first request downloads the track. The second request still returns true, but it
        // only broadcasts ALREADY_IN_CACHE, and the server counts a single fetch.
        assertTrue(cache.requestDownload(AppHarness.MORNING));
        harness.until(() -> cache.isCached(AppHarness.MORNING));
        assertTrue(cache.requestDownload(AppHarness.MORNING));
        harness.until(() -> !heard.isEmpty());
        assertEquals(1, (int) harness.server.requests.get(AppHarness.MORNING));

        ConnectivityManager connectivity = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline. Both requestDownload and deleteCache
        // then return false, and RAIN is never fetched.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.requestDownload(AppHarness.RAIN));
        assertFalse(cache.deleteCache(AppHarness.MORNING));
        harness.settle();
        assertNull(harness.server.requests.get(AppHarness.RAIN));
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesTheForegroundAsItWas() throws IOException {
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.switchFile(AudioCacheMap.SHARED_FILE);
        ConnectivityManager connectivity = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A refused request never brings the service to the foreground. An accepted one does so at
        // once and leaves the foreground, removing the notification, once the map has been saved.
        assertFalse(cache.requestDownload(AppHarness.RAIN));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        listen("SAVED");
        assertTrue(cache.requestDownload(AppHarness.MORNING));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        harness.until(() -> !heard.isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(AudioCacheMap.load(harness.app, AudioCacheMap.SHARED_FILE).isCached(AppHarness.MORNING));
    }

    @Test
    public void aWebPageInsteadOfAudioIsRefused() {
        // Replaces the served audio with an HTML page. The download ends in ERROR with no file
        // left, and the broadcast names the URL and a message containing the content type.
        harness.server.serve(AppHarness.RAIN, "text/html; charset=UTF-8", "<html>Not found</html>");
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.switchFile(AudioCacheMap.SHARED_FILE);
        listen("ERROR");
        cache.requestDownload(AppHarness.RAIN);
        harness.until(() -> cache.getItem(AppHarness.RAIN).status == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(AppHarness.RAIN));
        assertFalse(new File(cache.getPath(AppHarness.RAIN)).exists());
        harness.until(() -> heard.stream().anyMatch(error -> AppHarness.RAIN.equals(error.getStringExtra("com.example.audioplayer.extra.FILE"))
                && error.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE").contains("text/html")));
    }

    @Test
    public void aMergeKeepsADownloadedFileAndDeletesOneThatIsReplaced() throws Exception {
        File kept = new File(harness.app.getCacheDir(), "kept.mp3");
        File replaced = new File(harness.app.getCacheDir(), "replaced.mp3");
        File newer = new File(harness.app.getCacheDir(), "newer.mp3");
        assertTrue(kept.createNewFile() && replaced.createNewFile() && newer.createNewFile());
        List<String> deleted = new ArrayList<>();
        AudioCacheMap loaded = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        loaded.setPath("a", kept.getPath());
        loaded.setFlag("a", true);
        loaded.setStatus("a", CacheItem.Status.DOWNLOADED);
        loaded.setPath("b", replaced.getPath());
        loaded.setFlag("b", true);
        AudioCacheMap active = new AudioCacheMap(null);
        active.setStatus("a", CacheItem.Status.QUEUED);
        active.setPath("b", newer.getPath());
        active.setFlag("b", true);
        active.setProgress("b", 1500);

        loaded.merge(active);
        // The deletion is reported on another pass, so the test runs the main looper and then
        // polls for the report.
        shadowOf(Looper.getMainLooper()).idle();
        harness.until(() -> !deleted.isEmpty());
        assertEquals(kept.getPath(), loaded.getPath("a"));
        assertTrue(loaded.isCached("a") && kept.exists());
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("a"));
        assertEquals(newer.getPath(), loaded.getPath("b"));
        assertEquals(1500, loaded.getItem("b").progress);
        assertFalse(replaced.exists());
        assertEquals("b " + replaced.getPath() + " true", deleted.get(0));
    }

    @Test
    public void aMissingCacheFileIsReportedAndAMissingMergeSourceIsNotAskedForAgain() {
        AudioCacheService cache = harness.service(AudioCacheService.class);
        listen("ERROR");
        cache.switchFile("missing.dat");
        harness.until(() -> !heard.isEmpty());
        cache.mergeAndDelete("gone.dat");
        harness.until(() -> harness.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.dat", false));
        cache.mergeAndDelete("gone.dat");
        harness.deliverStarts();
        assertNull(shadowOf(harness.app).getNextStartedService());
    }
}
