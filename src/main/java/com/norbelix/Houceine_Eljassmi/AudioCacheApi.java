package com.norbelix.Houceine_Eljassmi;

/**
 * What clients change in the download cache: an item's file flag, its saved playback position and
 * its status.
 */
public interface AudioCacheApi {

    /**
     * Hears every status change of a cache item; file is the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void setFlag(String url, boolean flag);

    void setProgress(String url, int progress);

    void setStatus(String url, CacheItem.Status status);
}
