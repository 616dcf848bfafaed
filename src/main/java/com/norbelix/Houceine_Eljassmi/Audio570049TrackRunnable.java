/*
 * Opens the track-info dialog for an item without fetched details. It removes dialog 3, dismisses
 * the loading state and resets state, then takes title and description from the item while
 * clearing artist, album, year and shoutcast. It refreshes the display before showing dialog 2.
 */
package com.norbelix.Houceine_Eljassmi;

final class Audio570049TrackRunnable implements Runnable {
    final Audio570049 owner;
    final AudioItem item;

    Audio570049TrackRunnable(final Audio570049 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.dismissLoadingState();
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
