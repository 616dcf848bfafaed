/*
 * Opens track info from a row's context menu in both screens and checks the dialog for each kind
 * of item: an asset, a remote file, and a live stream whose status page is fetched. It also checks
 * the seven-figure status page parser, the toasts and lastBadHtml after failures, cancelling the
 * progress dialog while a page is held back, and that the dialog returns after the activity is
 * recreated. RADIO and JAZZ are the status page URLs the tests serve in different ways to steer
 * each request.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/**
 * Track info from a row's context menu for each kind of item, in both screens; then the status
 * page rules, a failed stream, cancelling and a rotation.
 */
public class TrackInfoTest extends HarnessTest {

    /**
     * Status pages of the two streams. Tests serve them as errors, as pages without figures, as
     * broken responses or slowly.
     */
    private static final String RADIO = "http://radio.example.com:8000/7.html";
    private static final String JAZZ = "http://jazz.example.org:8010/7.html";


    /**
     * Returns a view's text only when the view is visible, so null means the dialog hides that
     * field.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Asks for a row's track info and waits for dialog 2.
     */
    private Dialog info(Activity screen, int row) {
        // The wait requires a title view and a showing dialog. This skips a progress dialog that
        // may be the latest one first.
        assertTrue(harness.pick(screen, row, R.string.audio_context_menu_track_info));
        harness.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetShowsItsTitleAndDescription() {
        // Row 0 of Audio570024 is an asset: its title and description show, and the status text is
        // hidden.
        Dialog dialog = info(harness.start(Audio570024.class), 0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime played from the app itself.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsTitleAndDescription() {
        // Row 1 of Audio570049 is a remote file, and its artist field is hidden.
        Dialog dialog = info(harness.start(Audio570049.class), 1);
        assertEquals("Evening Rain", text(dialog, R.id.title_text));
        assertEquals("Rain on a window, recorded at dusk.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsTheSongAndTheFiguresOfItsStatusPage() {
        // For a stream, the title joins the station name and the current song with a blank line
        // between them. The status text gives the online state, listeners with unique listeners,
        // peak, maximum and bitrate, one per line. The second screen's stream shows its own song
        // the same way.
        Dialog dialog = info(harness.start(Audio570024.class), 2);
        String newline = System.getProperty("line.separator");
        assertEquals("Example Radio" + newline + newline + "Morning Show, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + newline + "12 listeners (9 unique)" + newline + "Peak: 40 listeners"
                + newline + "Maximum: 100 listeners" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

        Dialog jazz = info(harness.start(Audio570049.class), 2);
        assertEquals("Example Jazz" + newline + newline + "Blue Night", text(jazz, R.id.title_text));
    }

    @Test
    public void statusPagesAreReadAsSevenFigures() {
        // Figures are read in order: current listeners, status, peak, maximum, unique listeners,
        // bitrate, then the song. The song keeps its own commas and has its entities decoded. Only
        // three fields, or a word where a number belongs, gives null.
        TrackMetadata metadata = TrackMetadata.parse("<html><body>5,0,7,20,4,96,A, B &amp; C</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(20, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("A, B & C", metadata.summary());
        assertNull(TrackMetadata.parse("<html><body>5,0,7</body></html>"));
        assertNull(TrackMetadata.parse("<html><body>five,0,7,20,4,96,Song</body></html>"));
    }

    @Test
    public void aFailedStreamIsReportedAndAfterAReadOrPageFailureShowsOnlyItsOwnInfo() {
        Audio570024 radio = harness.start(Audio570024.class);
        // A 404 from the radio's status page gives a toast that names the stream URL, not the
        // status page URL.
        harness.server.serve(RADIO, 404, "text/html", new byte[0]);
        assertTrue(harness.pick(radio, 2, R.string.audio_context_menu_track_info));
        harness.until(() -> ("Cannot retrieve track information for http://radio.example.com:8000/live").equals(ShadowToast.getTextOfLatestToast()));

        Audio570049 jazz = harness.start(Audio570049.class);
        // On the jazz screen, a 404 gives the generic toast and leaves lastBadHtml null. A page
        // without figures instead sets lastBadHtml to the stream URL.
        harness.server.serve(JAZZ, 404, "text/html", new byte[0]);
        assertTrue(harness.pick(jazz, 2, R.string.audio_context_menu_track_info));
        harness.until(() -> jazz.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(jazz.lastBadHtml);

        harness.server.serve(JAZZ, "text/html", "<html><body>Server is down</body></html>");
        assertTrue(harness.pick(jazz, 2, R.string.audio_context_menu_track_info));
        harness.until(() -> jazz.lastBadHtml != null);
        assertEquals("http://jazz.example.org:8010/live", jazz.lastBadHtml);
        // After that page failure, asking again shows a dialog with only the title and no status
        // text. The request count is unchanged, so the page is not fetched again.
        int pages = harness.server.requests.get(JAZZ);
        Dialog dialog = info(jazz, 2);
        assertEquals("Example Jazz", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(pages, (int) harness.server.requests.get(JAZZ));

        // With the page served by serveBroken and lastBadHtml cleared, the fetch sets lastBadHtml
        // again.
        harness.server.serveBroken(JAZZ);
        jazz.lastBadHtml = null;
        assertTrue(harness.pick(jazz, 2, R.string.audio_context_menu_track_info));
        harness.until(() -> jazz.lastBadHtml != null);
    }

    @Test
    public void cancellingTheWaitDropsTheFetch() {
        // The page is held back until release counts down, so the progress dialog can be cancelled
        // while the fetch is still pending.
        CountDownLatch release = new CountDownLatch(1);
        harness.server.serveSlowly(RADIO, "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes(), release);
        Audio570024 screen = harness.start(Audio570024.class);
        assertTrue(harness.pick(screen, 2, R.string.audio_context_menu_track_info));
        harness.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && screen.pendingTask != null);
        // The cancel comes before the release. After settling, pendingTask is cleared, no info
        // dialog opens and the progress dialog is still the latest one.
        ShadowDialog.getLatestDialog().cancel();
        release.countDown();
        harness.settle();
        assertNull(screen.pendingTask);
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void theInfoDialogSurvivesARotation() {
        // Builds the activity directly so it can be recreated. The test waits until the adapter
        // holds all four rows before asking for row 3's info.
        ActivityController<Audio570049> launch = Robolectric.buildActivity(Audio570049.class).setup();
        harness.until(() -> AppHarness.rows(launch.get()).getAdapter() != null && AppHarness.rows(launch.get()).getAdapter().getItemCount() == 4);
        info(launch.get(), 3);
        // After recreate, the new instance has showingTrackInfo set and shows the dialog again
        // with the same episode title and description.
        launch.recreate();
        harness.until(() -> launch.get().showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Episode 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("The first episode", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
