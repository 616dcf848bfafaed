package com.norbelix.Houceine_Eljassmi;

import android.text.Html;

/**
 * The figures a live stream's status page gives: current listeners, stream status, peak, maximum
 * and unique listeners, bitrate and the song playing.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The value for no figures; callers compare with it by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "".
     */
    String summary() {
        return songTitle;
    }

    /**
     * Reads a status page whose text is the seven comma-separated figures in the order above; the
     * song title may hold commas itself. Returns null for any other page.
     */
    static TrackMetadata parse(String page) {
        String[] parts = Html.fromHtml(page).toString().trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.streamStatus = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }
}
