package com.norbelix.Houceine_Eljassmi;

/**
 * The cache state of one track: its status, whether its file is downloaded (flagged), the path of
 * that file and the saved playback position.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    boolean flagged;
    String fileName = "";
    int progress;

    /**
     * The item of an untracked URI; callers only read it.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.flagged = flagged;
        copy.fileName = fileName;
        copy.progress = progress;
        return copy;
    }
}
