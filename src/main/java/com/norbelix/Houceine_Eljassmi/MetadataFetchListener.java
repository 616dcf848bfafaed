package com.norbelix.Houceine_Eljassmi;

/**
 * Receives what a track-info task found, on the main thread.
 */
interface MetadataFetchListener {

    /**
     * info is empty() for a file, which has no stream figures.
     */
    void onTrackInfoDownloaded(TrackMetadata info);

    /**
     * badHTML is the address that could not be read, and code says why: -1 it could not be read
     * at all, -2 the server has no status page for it, -3 the status page is malformed. Unless a
     * callback says otherwise, a failure shows the track's own information, as a result without
     * figures does.
     */
    default void onTrackInfoFailed(String badHTML, int code) {
        onTrackInfoDownloaded(null);
    }
}
