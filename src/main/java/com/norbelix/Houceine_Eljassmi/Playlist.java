package com.norbelix.Houceine_Eljassmi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks a screen shows and the service plays, with the current index, the play order and
 * the repeat and shuffle modes. Item positions never change; shuffling makes a new play order that
 * advance() and previous() follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Mode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a step the user asks for; AUTOMATIC is the step at the end of a track, which
     * repeats the track under ONE_TRACK.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    String playlistId;
    String name;
    String storageKey;
    String folderPath;
    ExpandMode expandMode;
    RepeatMode repeatMode = RepeatMode.OFF;
    Mode shuffleMode = Mode.SEQUENTIAL;
    /**
     * Not saved with the playlist: only the service knows what is playing.
     */
    transient AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /*
     * Carried from the playlist a manager expands into the playlist it builds. A podcast feed
     * fills description, author, category, language and artworkUrl where they are unset.
     */
    String dataDir, sourceName, baseUrl, baseTitle, baseAlbum, baseArtist, sourceUrl, sourceType, sortOrder;
    String sourceDir, storageDir, cacheDir, category, genre, artworkUrl, description, author, language;
    String rootDir, rootUri, pathPrefix, fileExtension;

    final List<AudioItem> items = new ArrayList<>();
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.uri;
    }

    /**
     * -1 when nothing is selected.
     */
    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * An index outside the list selects nothing.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The position of this very item, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first position whose item has this URI, or -1.
     */
    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist: one id, whatever object holds it.
     */
    boolean sameAs(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The same playlist in the same play order.
     */
    boolean matches(Playlist other) {
        return other == this || (sameAs(other) && Arrays.equals(order, other.order));
    }

    boolean isSameObject(Playlist other) {
        return other == this;
    }

    /**
     * Makes a new random play order that starts with the current item, if there is one.
     */
    void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * Moves to the next item of the play order and returns false when there is none. The end of
     * the list wraps around unless repeat is off, and an automatic step stays on the track under
     * ONE_TRACK.
     */
    boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = positionOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves to the previous item of the play order; the start wraps around unless repeat is off.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex);
        int previous = position < 0 ? 0 : position - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == Mode.SHUFFLE && order.length == items.size();
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private void resetOrder() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the tracks is a podcast feed, which only a playlist manager can expand.
     */
    static boolean hasExpandableTracks(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromWord(types[i]) == AudioItem.Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Screens and the service share playlist objects and change them on the main thread only.
     */
    static void verify() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * The named values of a playlist: its strings and modes, without the items and the player
     * state.
     */
    private static final List<Field> PROPERTIES = properties();

    private static List<Field> properties() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                    && (field.getType() == String.class || field.getType().isEnum())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static void copyProperties(Playlist from, Playlist to) {
        try {
            for (Field field : PROPERTIES) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : PROPERTIES) {
                Object value = field.get(this);
                if (value != null) {
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name())
                    .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
        }
        json.put("items", list);
        json.put("order", new JSONArray(Arrays.asList(box(order))));
        json.put("currentIndex", currentIndex);
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : PROPERTIES) {
                if (json.has(field.getName())) {
                    String value = json.getString(field.getName());
                    field.set(playlist, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        JSONArray list = json.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                    entry.optString("description"), AudioItem.Source.valueOf(entry.getString("source")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.optJSONArray("order");
        if (order != null && order.length() == playlist.items.size()) {
            playlist.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
        } else {
            playlist.resetOrder();
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static Integer[] box(int[] values) {
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes a file in the app's private files through a temporary file, so a reader never sees
     * half of it.
     */
    static void writeText(Context context, String filename, String text) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temporary = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes("UTF-8"));
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistStorage {

        public enum StopReason { CANCELLED }

        /**
         * Written on the main thread to stop a load on the worker thread.
         */
        volatile StopReason stopReason;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        long lastModified;

        private final Playlist playlist;
        private Playlist loaded;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        PlaylistStorage() {
            this(null);
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is no playlist
         * makes hasFailed() true instead, and a stop request ends the load without a playlist.
         */
        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                String text = readText(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                lastModified = json.getLong("savedAt");
                loaded = fromJson(json);
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                writeText(context, filename, playlist.toJson().put("savedAt", System.currentTimeMillis()).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        Playlist getPlaylist(Context context) {
            return loaded;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return stopReason == StopReason.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist from the parallel arrays of track files, titles, descriptions and types,
     * on top of its own id, name, modes and fields. A podcast feed is fetched and each episode
     * with an enclosure becomes an item; build() then runs on a worker thread.
     */
    public static class PlaylistExpander extends Playlist {

        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * For a screen: it sets the id, the modes and the owner, then builds at once.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Returns null when a feed cannot be read or the expansion is cancelled.
         */
        Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                copyProperties(this, playlist);
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    String title = entry(titles, i);
                    AudioItem.Source source = AudioItem.Source.fromWord(entry(types, i));
                    if (source != AudioItem.Source.PODCAST) {
                        playlist.items.add(new AudioItem(files[i], title, entry(descriptions, i), source));
                    } else if (!addEpisodes(playlist, files[i], title)) {
                        return null;
                    }
                }
                playlist.resetOrder();
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Reads an RSS 2.0 feed. The channel fills the playlist's unset description, author,
         * category, language and artwork; each item with an enclosure becomes a file whose artist
         * is the item's or the channel's author, whose album is the channel title and whose year
         * comes from the publication date.
         */
        private boolean addEpisodes(Playlist playlist, String feedUrl, String feedTitle) {
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                try (InputStream in = connection.getInputStream()) {
                    parser.setInput(in, null);
                    Feed channel = new Feed();
                    Feed episode = null;
                    boolean inImage = false;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (cancelled) {
                            return false;
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                episode = new Feed();
                            } else if ("image".equals(tag)) {
                                inImage = true;
                            } else if ("enclosure".equals(tag) && episode != null) {
                                episode.enclosure = parser.getAttributeValue(null, "url");
                            } else if ("itunes:image".equals(tag) && episode == null && channel.artwork == null) {
                                channel.artwork = parser.getAttributeValue(null, "href");
                            } else if ("url".equals(tag) && inImage && episode == null) {
                                channel.artwork = parser.nextText().trim();
                            } else if (!inImage) {
                                (episode != null ? episode : channel).read(tag, parser);
                            }
                        } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                            inImage = false;
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                            if (episode.enclosure != null && episode.enclosure.length() > 0) {
                                AudioItem item = new AudioItem(episode.enclosure,
                                        episode.title != null ? episode.title : feedTitle,
                                        episode.description, AudioItem.Source.FILE);
                                item.artist = episode.author != null ? episode.author : channel.author;
                                item.album = channel.title != null ? channel.title : feedTitle;
                                item.year = episode.year();
                                playlist.items.add(item);
                            }
                            episode = null;
                        }
                    }
                    playlist.description = playlist.description != null ? playlist.description : channel.description;
                    playlist.author = playlist.author != null ? playlist.author : channel.author;
                    playlist.category = playlist.category != null ? playlist.category : channel.category;
                    playlist.language = playlist.language != null ? playlist.language : channel.language;
                    playlist.artworkUrl = playlist.artworkUrl != null ? playlist.artworkUrl : channel.artwork;
                    return true;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                return false;
            } finally {
                HttpURLConnection open = connection;
                connection = null;
                if (open != null) {
                    open.disconnect();
                }
            }
        }

        /**
         * The text values of a feed channel or of one of its items.
         */
        private static final class Feed {
            String title, description, author, category, language, published, enclosure, artwork;

            void read(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
                switch (tag) {
                    case "title": title = parser.nextText().trim(); break;
                    case "description": description = parser.nextText().trim(); break;
                    case "author":
                    case "itunes:author": author = parser.nextText().trim(); break;
                    case "category": category = category != null ? category : parser.nextText().trim(); break;
                    case "language": language = parser.nextText().trim(); break;
                    case "pubDate": published = parser.nextText().trim(); break;
                    default: break;
                }
            }

            String year() {
                Matcher matcher = YEAR.matcher(published == null ? "" : published);
                return matcher.find() ? matcher.group(1) : null;
            }
        }
    }
}
