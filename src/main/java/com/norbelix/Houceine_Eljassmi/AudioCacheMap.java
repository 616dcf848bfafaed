package com.norbelix.Houceine_Eljassmi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a track's URI to its CacheItem. Downloads go to a folder in the app's cache; the map itself
 * is saved as JSON in the app's private files under its cache file name. The service changes it on
 * the main thread and the cache workers on theirs, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Hears about a downloaded file that a merge made obsolete and deleted.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * The cache file both screens share.
     */
    static final String SHARED_FILE = "audio_cache.dat";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static volatile File directory = new File("audio");

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item of a URI in the shared cache file, if the service has that file in use.
     */
    static CacheItem sharedItem(String url) {
        AudioCacheMap map = AudioCacheService.getCache(SHARED_FILE);
        return map == null ? CacheItem.empty() : map.getItem(url);
    }

    /**
     * The downloaded file of a URI in the shared cache, or null when there is none on disk.
     */
    static String downloadedFile(String url) {
        CacheItem item = sharedItem(url);
        return item.flagged && new File(item.fileName).isFile() ? item.fileName : null;
    }

    static void setDirectory(File folder) {
        directory = folder;
    }

    String getDirectory() {
        return directory.getPath();
    }

    synchronized boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * True when the URI's file has been downloaded.
     */
    synchronized boolean isCached(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.flagged;
    }

    /**
     * The file of a tracked URI. Any other key is taken as a file name in the download folder,
     * or as a path when it is absolute; an empty key gives "".
     */
    synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(key).isAbsolute() ? key : new File(directory, key).getPath();
    }

    synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Starts tracking an unknown URI, and tells the status listener about a change.
     */
    void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(url);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setFlag(String url, boolean flag) {
        itemFor(url).flagged = flag;
    }

    synchronized void setPath(String url, String path) {
        itemFor(url).fileName = path;
    }

    synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /**
     * A path in the download folder that no file and no tracked item uses yet, named after the
     * URI's last segment.
     */
    synchronized String createPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String base = Integer.toHexString(url.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
        File file = new File(directory, base);
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(directory, n + "_" + base);
        }
        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's entries over this map's. A downloaded file is kept when the other
     * entry has none; when both have downloaded different files, this map's file is deleted and
     * the delete listener hears of it.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        List<String[]> obsolete = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem merged = entry.getValue().copy();
                if (mine != null && mine.flagged && !mine.fileName.equals(merged.fileName)) {
                    if (merged.flagged) {
                        obsolete.add(new String[]{entry.getKey(), mine.fileName});
                    } else {
                        merged.flagged = true;
                        merged.fileName = mine.fileName;
                        merged.status = merged.status == CacheItem.Status.NONE ? mine.status : merged.status;
                    }
                }
                items.put(entry.getKey(), merged);
            }
        }
        for (final String[] entry : obsolete) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(entry[0], entry[1], result);
                    }
                }
            }).execute(entry[1]);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            list.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                    .put("flagged", item.flagged).put("fileName", item.fileName).put("progress", item.progress));
        }
        return new JSONObject().put("items", list).toString();
    }

    /**
     * Writes the map to the named file in the app's private files.
     */
    void save(Context context, String filename) throws IOException {
        try {
            Playlist.writeText(context, filename, toJson());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the named file in the app's private files. A missing file throws
     * FileNotFoundException; a file that is no cache map throws IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try {
            JSONArray list = new JSONObject(Playlist.readText(context.openFileInput(filename))).getJSONArray("items");
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.flagged = entry.getBoolean("flagged");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map: " + filename, e);
        }
    }
}
