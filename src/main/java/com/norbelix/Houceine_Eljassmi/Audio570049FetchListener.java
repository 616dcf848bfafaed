/*
 * Passes a downloaded result to the owner's onTrackInfoReady together with the item. On failure it
 * stores the returned text in owner.lastBadHtml only for response codes -3 and -1, and ignores all
 * other codes.
 */
package com.norbelix.Houceine_Eljassmi;

final class Audio570049FetchListener implements MetadataFetchListener {
    final Audio570049 owner;
    final AudioItem item;

    Audio570049FetchListener(final Audio570049 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(final TrackMetadata trackInfo) {
        owner.onTrackInfoReady(item, trackInfo);
    }

    @Override
    public final void onTrackInfoFailed(final String badHtml, final int responseCode) {
        // keep the text for the response codes -3 and -1
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = badHtml;
        }
    }
}
