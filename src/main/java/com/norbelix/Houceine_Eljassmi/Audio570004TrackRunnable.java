/*
 * Runs against the owner to fill its track info fields from the item alone, with its title and
 * description, and to blank artist, album, year and shoutcast. It then refreshes the display,
 * marks the info as showing and shows dialog 2. The reset comes before the fields are filled.
 */
package com.norbelix.Houceine_Eljassmi;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio570004TrackRunnable implements Runnable {
    final Audio570024 owner;
    final AudioItem item;
    Audio570004TrackRunnable(Audio570024 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoadingState();

        owner.resetTrackInfoState();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.refreshTrackInfoDisplay();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
