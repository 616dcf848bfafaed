package com.norbelix.Houceine_Eljassmi;

/**
 * Fills the track info fields from the fetched details (or blanks them when
 * there are none) and shows the track info dialog.
 */
final class Audio570004DetailsCallback implements DetailsCallback {
    final Audio570024 owner;
    final AudioItem item;
    Audio570004DetailsCallback(Audio570024 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }
    @Override
    public final void onDetails(TrackInfo streamInfo) {

        owner.removeDialog(3);
        owner.dismissLoadingState();

        owner.trackTitle = item.title;

        // A null result still shows the dialog; artist, album and year are blanked so values from
        // an earlier track never remain.
        if (streamInfo != null) {
            owner.trackArtist = streamInfo.artist;
            owner.trackAlbum = streamInfo.album;
            owner.trackYear = streamInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.refreshTrackInfoDisplay();
        owner.showingTrackInfo = true;

        // Runs only after the fields are filled and the display refreshed.
        owner.resetTrackInfoState();

        owner.showDialog(2);
    }
}
