/*
 * Passes a successful track info fetch for one item on to the owner's showTrackInfo. On failure it
 * keeps the error message in the owner's lastBadHtml, but only when the error code is -3 or -1.
 */
package com.norbelix.Houceine_Eljassmi;

/**
 * Receives the outcome of a track info fetch for one audio item.
 */
final class Audio570004FetchListener implements MetadataFetchListener {
    final Audio570024 owner;
    final AudioItem item;
    Audio570004FetchListener(Audio570024 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }
    @Override public final void onTrackInfoDownloaded(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }
    @Override public final void onTrackInfoFailed(String errorMsg, int errorCode) {
        if ( errorCode == -3 || errorCode == -1 ) {
            owner.lastBadHtml = errorMsg;
        }
    }
}
