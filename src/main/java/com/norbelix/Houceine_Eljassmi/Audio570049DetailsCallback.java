/*
 * Fills the owner's track-info fields once details for an item arrive, then shows the track-info
 * dialog. Title and description come from the item, and the shoutcast field is always cleared.
 * Dialog 3 is removed first; dialog 2 is shown last, after the display refresh.
 */
package com.norbelix.Houceine_Eljassmi;

final class Audio570049DetailsCallback implements DetailsCallback {
    final Audio570049 owner;

    final AudioItem item;

    Audio570049DetailsCallback(final Audio570049 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDetails(final TrackInfo info) {
        this.owner.removeDialog(3);

        this.owner.dismissLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        // Null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoDisplay();

        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoState();
        this.owner.showDialog(2);
    }
}
