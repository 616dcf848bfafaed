package com.norbelix.Houceine_Eljassmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app in a test: it runs each started service in one instance per
 * class, destroys an IntentService once it has handled its last request, hands the screens the
 * binders of AudioService and AudioCacheService, and runs the main looper until a condition holds.
 * The shipped example hosts are served by a loopback server.
 */
final class AppHarness implements AutoCloseable {

    static final String GARDEN_FEED = "http://podcasts.example.com/garden/feed.xml";
    static final String HISTORY_FEED = "http://podcasts.example.com/history/feed.xml";
    static final String EPISODE = "http://podcasts.example.com/garden/ep1.mp3";
    static final String MORNING = "http://media.example.com/audio/morning-walk.mp3";
    static final String RAIN = "http://media.example.com/audio/evening-rain.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    final LoopbackServer server;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private int startIds;

    AppHarness() throws IOException {
        forgetBroadcastReceivers();
        // A first broadcast makes the broadcast manager's content resolver on this thread.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("warm-up"));
        server = new LoopbackServer();
        server.serve(GARDEN_FEED, "application/rss+xml", feed("Garden Talk", EPISODE))
                .serve(HISTORY_FEED, "application/rss+xml", feed("History Hour", "http://podcasts.example.com/history/ep1.mp3"))
                .serve(MORNING, 200, "audio/mpeg", new byte[40000])
                .serve(RAIN, 200, "audio/mpeg", new byte[30000])
                .serve("http://radio.example.com:8000/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Show, Part 2</body></html>")
                .serve("http://jazz.example.org:8010/7.html", "text/html", "<html><body>3,1,8,50,3,64,Blue Night</body></html>");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        bindable(AudioService.class, AudioService.ACTION_PLAY, "com.example.audioplayer.audio.action.START");
        bindable(AudioCacheService.class, "com.example.audioplayer.AudioCache.action.START");
    }

    static String feed(String title, String enclosure) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>" + title + "</title><description>About " + title + "</description><language>en</language>"
                + "<itunes:author>Example Studio</itunes:author><category>Talk</category>"
                + "<item><title>Episode 1</title><description>The first episode</description>"
                + "<pubDate>Tue, 03 Jun 2025 11:05:30 GMT</pubDate><enclosure url=\"" + enclosure + "\" type=\"audio/mpeg\" length=\"40000\"/></item>"
                + "<item><title>Notes only</title><description>No audio here</description></item>"
                + "</channel></rss>";
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * A bind with any of these actions gets the service's binder.
     */
    void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Destroys a service as Android does when it is killed; the next start or bind makes a new one.
     */
    void kill(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    void deliverStarts() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            lastStart.put(name, ++startIds);
            controller(name).withIntent(intent).startCommand(0, startIds);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            if (service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStart.get(name)) {
                services.remove(name).destroy();
            }
        }
    }

    /**
     * Runs started services and the main looper until the condition holds.
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app run for a while with nothing expected of it.
     */
    void settle() {
        long end = System.currentTimeMillis() + 300;
        until(() -> System.currentTimeMillis() > end);
    }

    /**
     * Records the app's local broadcasts of these actions, in the order they come.
     */
    List<Intent> hear(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Starts a screen and waits for its playlist rows.
     */
    <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        until(() -> rows(activity).getAdapter() != null && rows(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(1080, 1600);
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    static String rowText(Activity screen, int row, int viewId) {
        return ((TextView) rows(screen).getChildAt(row).findViewById(viewId)).getText().toString();
    }

    /**
     * Long-presses a row and picks the entry with this label from its context menu; false when
     * the menu has no such entry.
     */
    boolean pick(Activity screen, int row, int labelResId) {
        rows(screen).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String label = app.getString(labelResId);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (label.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /**
     * The support library's broadcast manager is a singleton that Robolectric does not reset, so
     * screens of earlier tests would still hear this test's broadcasts.
     */
    private static void forgetBroadcastReceivers() {
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clears what the app keeps in static fields, which outlive a test in Robolectric.
     */
    @Override
    public void close() throws IOException {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        for (String name : new String[]{AudioCacheMap.SHARED_FILE, "Audio570024_cache.dat", "Audio570049_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        Audio569955_PlaylistManager.setCurrentPlaylist(null);
        Audio570004_PlaylistManager.setCurrentPlaylist(null);
        Audio570024_PlaylistManager.setCurrentPlaylist(null);
        Audio570034_PlaylistManager.setCurrentPlaylist(null);
        Audio570049_PlaylistManager.setCurrentPlaylist(null);
        Audio570072_PlaylistManager.setCurrentPlaylist(null);
        AdHelper.reset();
        AdHelper.loadContentAd(null, null);
        forgetBroadcastReceivers();
        server.close();
    }
}
