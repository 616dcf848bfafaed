/*
 * Starts each of the two screens and checks what they show on arrival. It then checks helpers the
 * screens rest on: time formatting, the control tint colours and whether up navigation is offered.
 * assertComesUp is the shared arrival check, and several tests change one condition first: a
 * restart after the playlist was saved, a refresh against a failing and then a working feed, or a
 * player disconnect before the screen stops. Child is a small AndromoActivity whose parents array
 * showsUp sets before each launch, so the parent check can be tried on chosen class names.
 */
package com.norbelix.Houceine_Eljassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Each screen comes up with its title, its controls, its playlist rows and its options menu; then
 * the rules the screens rest on: time formatting, the control colours and the parent check.
 */
public class ScreenTest extends HarnessTest {


    /**
     * A freshly started screen is idle: play shows, pause is gone, the track title reads the
     * no-track string, and the list holds exactly the given row titles in order. The options menu
     * is created and prepared on a MenuBuilder; refresh must be present, and shuffle off and
     * repeat off must both be checked.
     */
    private void assertComesUp(Activity screen, String title, String... rows) {
        assertEquals(title, screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(rows.length, AppHarness.rows(screen).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], AppHarness.rowText(screen, i, R.id.row_title));
        }
        Menu menu = new MenuBuilder(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertTrue(screen.onPrepareOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void audio570024ComesUpWithItsPlaylist() {
        assertComesUp(harness.start(Audio570024.class), "Audio Player", "Chime", "Morning Walk", "Example Radio", "Episode 1");
    }

    @Test
    public void audio570049ComesUpWithItsPlaylist() {
        assertComesUp(harness.start(Audio570049.class), "Audio Library", "Bell", "Evening Rain", "Example Jazz", "Episode 1");
    }

    @Test
    public void aRestartedScreenLoadsTheSavedPlaylistInsteadOfFetchingTheFeed() {
        // Waits until the playlist is saved, then kills the service and records how many times the
        // feed has been requested so far.
        harness.start(Audio570049.class);
        harness.until(() -> Audio570049_PlaylistManager.getStatus(harness.app) == PlaylistStatus.SAVED);
        harness.kill(AudioService.class);
        int fetched = harness.server.requests.get(AppHarness.HISTORY_FEED);
        // Registers the service as bindable for these actions before the second start.
        harness.bindable(AudioService.class, AudioService.ACTION_PLAY, "com.example.audioplayer.audio.action.START");
        assertComesUp(harness.start(Audio570049.class), "Audio Library", "Bell", "Evening Rain", "Example Jazz", "Episode 1");
        // The request count is unchanged, so the restarted screen got its rows from the saved
        // playlist and not from the feed.
        assertEquals(fetched, (int) harness.server.requests.get(AppHarness.HISTORY_FEED));
    }

    @Test
    public void refreshExpandsAgainAndItsSpinnerStopsOnAResultOrAnError() {
        Audio570024 screen = harness.start(Audio570024.class);
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);

        // A 404 feed makes the refresh end in ERROR_EXPANDING. In both runs the refresh item
        // carries an action view while expanding and loses it when done, which is the spinner the
        // test name refers to.
        harness.server.serve(AppHarness.GARDEN_FEED, 404, "text/html", new byte[0]);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        harness.until(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio570024_PlaylistManager.getStatus(harness.app));

        // With the feed served, the refresh puts the new episode's URL in row 3.
        harness.server.serve(AppHarness.GARDEN_FEED, "application/rss+xml", AppHarness.feed("Garden Talk", "http://podcasts.example.com/garden/ep2.mp3"));
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        harness.until(() -> refresh.getActionView() == null);
        assertEquals("http://podcasts.example.com/garden/ep2.mp3", ((PlaylistAdapter) AppHarness.rows(screen).getAdapter()).getItem(3).uri);
    }

    @Test
    public void aScreenStoppedWhileItsPlayerIsDisconnectedLetsGoOfItsBinding() throws Exception {
        // Each pair holds a screen class and the name of that class's ServiceConnection field,
        // which is read by reflection.
        String[][] screens = {{Audio570024.class.getName(), "playerConnection"}, {Audio570049.class.getName(), "audioConnection"}};
        for (String[] screen : screens) {
            ActivityController<? extends Activity> launch = Robolectric.buildActivity(Class.forName(screen[0]).asSubclass(Activity.class)).setup();
            java.lang.reflect.Field field = launch.get().getClass().getDeclaredField(screen[1]);
            field.setAccessible(true);
            ServiceConnection player = (ServiceConnection) field.get(launch.get());
            // The player is disconnected before the screen is paused, stopped and destroyed. The
            // connection must then be among those the app has unbound.
            player.onServiceDisconnected(new ComponentName(harness.app, AudioService.class));
            launch.pause().stop().destroy();
            assertTrue(screen[0], shadowOf(harness.app).getUnboundServiceConnections().contains(player));
        }
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursWhenThereAreAny() {
        // 999 ms rounds down to 0:00. 61000 ms is 1 minute 1 second. 3605000 ms is 1 hour 0
        // minutes 5 seconds, so the hour field appears.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void controlsThatAreOffShowTheToolbarColourDimmed() {
        Audio570024 screen = harness.start(Audio570024.class);
        // Both colours come from the dark action bar overlay. The active one is white once its
        // alpha is forced to full, and the inactive one keeps the same RGB with a lower alpha.
        int active = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(screen, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        int inactive = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(screen, R.style.ThemeOverlay_AppCompat_Dark_ActionBar), active);
        assertEquals(Color.WHITE, active | 0xFF000000);
        assertEquals(active & 0xFFFFFF, inactive & 0xFFFFFF);
        assertTrue(Color.alpha(inactive) < Color.alpha(active));
        // Shuffle is off, so its button is tinted with the inactive colour, while play uses the
        // active one; both use SRC_IN.
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN), ((ImageButton) screen.findViewById(R.id.play)).getColorFilter());
    }

    /**
     * A screen that names its parent screens itself.
     */
    public static class Child extends AndromoActivity {
        /**
         * Set by showsUp before each launch, because Robolectric builds the activity and it takes
         * no constructor arguments.
         */
        static String[] parents;

        @Override
        protected boolean isParentReachable() {
            // Asks ParentChecker whether a listed parent can be reached, passing "material" as
            // given.
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void setContentView() {
            setContentView(new View(this));
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Child";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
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
        protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it is in place while the base class
            // creates the screen.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Launches Child with the given parents and reports whether the action bar shows home as up.
     * When it does, pressing home must start Audio570049 and finish the child.
     */
    private static boolean showsUp(String... parents) {
        Child.parents = parents;
        AppCompatActivity child = Robolectric.buildActivity(Child.class).setup().get();
        boolean up = (child.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
        if (up) {
            child.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            assertEquals(Audio570049.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
            assertTrue(child.isFinishing());
        }
        return up;
    }

    /**
     * Up is not offered for no parents, for a list holding only the Home name, or for the child
     * itself. Adding Audio570049 after the Home name offers up, so one reachable entry later in
     * the list is enough.
     */
    @Test
    public void upIsOfferedOnlyForAnotherScreenOfThisApp() {
        assertFalse(showsUp());
        assertFalse(showsUp("com.norbelix.Houceine_Eljassmi.Home"));
        assertFalse(showsUp(Child.class.getName()));
        assertTrue(showsUp("com.norbelix.Houceine_Eljassmi.Home", Audio570049.class.getName()));
    }
}
