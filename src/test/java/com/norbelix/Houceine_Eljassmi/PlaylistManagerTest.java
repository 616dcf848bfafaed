/*
 * Checks the six playlist manager services through the intents they accept and the broadcasts they
 * send. listen records one prefix's result broadcasts into heard, and awaitBroadcast waits for and
 * consumes them in order, so each test calls listen before starting a service. roundTrip sets a
 * fresh playlist as current, expands it from Audio570024's resource arrays with saving after, then
 * loads the saved file and compares; cancelThenExpand checks that a cancel sent first leaves only
 * the cancel reported. The last tests use the Audio570024 manager alone for missing, stale and
 * unreadable files, a failed feed fetch, and a cancel during a fetch.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The six playlist managers, each driven by its own intents: expand the screen's arrays with the
 * podcast feed fetched, save, and load the file back; then the rules of loading and expanding.
 */
public class PlaylistManagerTest extends HarnessTest {

    /**
     * Replaced by each listen; awaitBroadcast removes from its head, so it holds the broadcasts
     * not yet consumed, oldest first.
     */
    private List<Intent> heard = new ArrayList<>();

    private void listen(String prefix) {
        // All five result broadcasts are recorded, so an unexpected one stays in heard where a
        // size check or a later wait can see it.
        heard = harness.hear(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /**
     * The first broadcast of this kind; it and those heard before it are used up.
     */
    private Intent awaitBroadcast(String action) {
        // Matches by suffix so one call serves every manager's prefix; waiting until a match
        // exists means the loop below always returns.
        harness.until(() -> heard.stream().anyMatch(intent -> intent.getAction().endsWith(action)));
        while (true) {
            // Drops earlier broadcasts of other kinds: with heard holding EXPANDED then SAVED,
            // asking for SAVED returns SAVED and leaves heard empty.
            Intent first = heard.remove(0);
            if (first.getAction().endsWith(action)) {
                return first;
            }
        }
    }

    private static Playlist template() {
        // Builds a playlist with only the test's id set; roundTrip checks that this id survives
        // expansion and loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.playlistId = "playlist-of-a-test";
        return expander.build();
    }

    private Intent request(Class<? extends Service> manager, String actions, String extras, String action) {
        // The action is the prefix plus "action." plus the verb, and each extra is the extras
        // prefix plus its key. Every manager gets Audio570024's four arrays, and
        // SAVE_AFTER_EXPANDING asks for a save after expanding, whose SAVED broadcast roundTrip
        // waits for.
        return new Intent(actions + "action." + action, null, harness.app, manager)
                .putExtra(extras + "FILES_RES_ID", R.array.Audio570024_track_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.Audio570024_track_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio570024_track_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio570024_track_types)
                .putExtra(extras + "FILENAME", "list.json")
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    private void roundTrip(Class<? extends Service> manager, String actions, String extras,
                           Consumer<Playlist> setCurrent, Supplier<Playlist> current, Intent loadIntent) {
        listen(actions);
        // The template set as current is what EXPAND works on; expansion must keep its id and add
        // the feed's details.
        setCurrent.accept(template());
        harness.app.startService(request(manager, actions, extras, "EXPAND"));
        awaitBroadcast("PLAYLIST_EXPANDED");
        Playlist expanded = current.get();
        assertEquals("playlist-of-a-test", expanded.playlistId);
        // Index 3 is the podcast episode, whose URI and artist come from the feed.
        assertEquals(AppHarness.EPISODE, expanded.uriAt(3));
        assertEquals("Example Studio", expanded.itemAt(3).artist);
        assertEquals("About Garden Talk", expanded.description);
        awaitBroadcast("PLAYLIST_SAVED");

        // loadIntent comes from the manager's own createLoadIntent rather than request, so each
        // manager's load intent is tested too.
        harness.app.startService(loadIntent);
        awaitBroadcast("PLAYLIST_LOADED");
        Playlist loaded = current.get();
        // Loading must put a new playlist object read from the file in place of the expanded one,
        // with the same id and four items.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.playlistId, loaded.playlistId);
        assertEquals(4, loaded.size());
        assertEquals(AppHarness.EPISODE, loaded.uriAt(3));
        // Index 2 keeps its STREAM source through save and load.
        assertEquals(AudioItem.Source.STREAM, loaded.itemAt(2).source);
    }

    @Test
    public void manager569955ExpandsSavesAndLoads() {
        roundTrip(Audio569955_PlaylistManager.class, Audio569955_PlaylistManager.getActionPrefix(), "com.example.audioapp.PlaylistManager.extra.",
                Audio569955_PlaylistManager::setCurrentPlaylist, Audio569955_PlaylistManager::getCurrentPlaylist,
                Audio569955_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    @Test
    public void manager570004ExpandsSavesAndLoads() {
        roundTrip(Audio570004_PlaylistManager.class, Audio570004_PlaylistManager.getPrefix(), "com.example.audioapp.PlaylistManager.extra.",
                Audio570004_PlaylistManager::setCurrentPlaylist, Audio570004_PlaylistManager::getCurrentPlaylist,
                Audio570004_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    @Test
    public void manager570024ExpandsSavesAndLoads() {
        roundTrip(Audio570024_PlaylistManager.class, Audio570024_PlaylistManager.getActionPrefix(), "com.example.audioplayer.PlaylistManager.extra.",
                Audio570024_PlaylistManager::setCurrentPlaylist, Audio570024_PlaylistManager::getCurrentPlaylist,
                Audio570024_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    @Test
    public void manager570034ExpandsSavesAndLoads() {
        roundTrip(Audio570034_PlaylistManager.class, Audio570034_PlaylistManager.getPrefix(), "com.example.audioplayer.PlaylistManager.extra.",
                Audio570034_PlaylistManager::setCurrentPlaylist, Audio570034_PlaylistManager::getCurrentPlaylist,
                Audio570034_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    @Test
    public void manager570049ExpandsSavesAndLoads() {
        roundTrip(Audio570049_PlaylistManager.class, Audio570049_PlaylistManager.getActionPrefix(), "com.example.audioplayer.PlaylistManager.extra.",
                Audio570049_PlaylistManager::setCurrentPlaylist, Audio570049_PlaylistManager::getCurrentPlaylist,
                Audio570049_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    @Test
    public void manager570072ExpandsSavesAndLoads() {
        roundTrip(Audio570072_PlaylistManager.class, Audio570072_PlaylistManager.getActionPrefix(), "com.example.audioapp.PlaylistManager.extra.",
                Audio570072_PlaylistManager::setCurrentPlaylist, Audio570072_PlaylistManager::getCurrentPlaylist,
                Audio570072_PlaylistManager.createLoadIntent(harness.app, "list.json"));
    }

    private void cancelThenExpand(Class<? extends Service> manager, String actions, String extras, Consumer<Playlist> setCurrent) {
        listen(actions);
        setCurrent.accept(template());
        // CANCEL is started before EXPAND, so the expansion is queued behind it. After the service
        // stops, exactly one broadcast must be heard: the ERROR with CANCELLED_EXPANDING, and no
        // EXPANDED or SAVED.
        harness.app.startService(new Intent(actions + "action.CANCEL", null, harness.app, manager));
        harness.app.startService(request(manager, actions, extras, "EXPAND"));
        harness.until(() -> !harness.isRunning(manager));
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_EXPANDING", awaitBroadcast("ERROR").getStringExtra(extras + "STATUS"));
    }

    @Test
    public void anExpansionQueuedBehindACancelReportsOnlyTheCancel() {
        // The six managers run one after another in one test; each call's listen replaces heard,
        // so earlier broadcasts do not count.
        cancelThenExpand(Audio569955_PlaylistManager.class, Audio569955_PlaylistManager.getActionPrefix(),
                "com.example.audioapp.PlaylistManager.extra.", Audio569955_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio570004_PlaylistManager.class, Audio570004_PlaylistManager.getPrefix(),
                "com.example.audioapp.PlaylistManager.extra.", Audio570004_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio570024_PlaylistManager.class, Audio570024_PlaylistManager.getActionPrefix(),
                "com.example.audioplayer.PlaylistManager.extra.", Audio570024_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio570034_PlaylistManager.class, Audio570034_PlaylistManager.getPrefix(),
                "com.example.audioplayer.PlaylistManager.extra.", Audio570034_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio570049_PlaylistManager.class, Audio570049_PlaylistManager.getActionPrefix(),
                "com.example.audioplayer.PlaylistManager.extra.", Audio570049_PlaylistManager::setCurrentPlaylist);
        cancelThenExpand(Audio570072_PlaylistManager.class, Audio570072_PlaylistManager.getActionPrefix(),
                "com.example.audioapp.PlaylistManager.extra.", Audio570072_PlaylistManager::setCurrentPlaylist);
    }

    /**
     * The remaining tests use only the Audio570024 manager, whose extras use the audioplayer
     * prefix.
     */
    private static final String PREFIX = Audio570024_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";

    private Intent load(String filename, long maxAgeMillis) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be for the load to succeed.
        return new Intent(PREFIX + "action.LOAD", null, harness.app, Audio570024_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    @Test
    public void aMissingFileIsNotFoundAndAnOldOneIsStale() throws Exception {
        listen(PREFIX);
        // With no file the status is NOT_FOUND even with a max age far larger than any file's age.
        harness.app.startService(load("missing.json", 86400000L));
        assertEquals("NOT_FOUND", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Audio570024_PlaylistManager.setCurrentPlaylist(template());
        harness.app.startService(new Intent(PREFIX + "action.SAVE", null, harness.app, Audio570024_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "list.json"));
        awaitBroadcast("PLAYLIST_SAVED");
        // The 20 ms pause makes the file older than the next load's 10 ms max age, so that load
        // ends STALE; the same file then loads under the large max age and the status becomes
        // FRESH.
        Thread.sleep(20);
        harness.app.startService(load("list.json", 10L));
        assertEquals("STALE", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio570024_PlaylistManager.getStatus(harness.app));
        harness.app.startService(load("list.json", 86400000L));
        awaitBroadcast("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio570024_PlaylistManager.getStatus(harness.app));
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        listen(PREFIX);
        // Text that is not JSON makes the load end NOT_LOADED with status LOADING.
        Playlist.writeText(harness.app, "list.json", "not json");
        harness.app.startService(load("list.json", 0L));
        assertEquals("LOADING", awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws Exception {
        // A 404 with an empty body for the feed makes the expansion end with an ERROR broadcast
        // whose status is ERROR_EXPANDING.
        harness.server.serve(AppHarness.GARDEN_FEED, 404, "text/html", new byte[0]);
        listen(PREFIX);
        Audio570024_PlaylistManager.setCurrentPlaylist(template());
        harness.app.startService(request(Audio570024_PlaylistManager.class, PREFIX, EXTRA, "EXPAND"));
        assertEquals("ERROR_EXPANDING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelStopsAnExpansionThatIsFetching() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The slowly served feed keeps the fetch open until the latch opens.
        harness.server.serveSlowly(AppHarness.GARDEN_FEED, "application/rss+xml",
                AppHarness.feed("Garden Talk", AppHarness.EPISODE).getBytes("UTF-8"), release);
        listen(PREFIX);
        Audio570024_PlaylistManager.setCurrentPlaylist(template());
        harness.app.startService(request(Audio570024_PlaylistManager.class, PREFIX, EXTRA, "EXPAND"));
        // Waits until the manager is expanding and the server has counted a request for the feed,
        // so the cancel arrives during the fetch.
        harness.until(() -> Audio570024_PlaylistManager.isExpanding(harness.app) && harness.server.requests.containsKey(AppHarness.GARDEN_FEED));
        harness.app.startService(new Intent(PREFIX + "action.CANCEL", null, harness.app, Audio570024_PlaylistManager.class));
        assertEquals("CANCELLED_EXPANDING", awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Opening the latch at the end lets the server's handler thread finish sending the feed.
        release.countDown();
    }
}
