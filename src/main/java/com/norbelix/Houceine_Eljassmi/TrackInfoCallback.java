/*
 * Turns track details fetched for the AudioItem given at construction into the track-info dialog.
 * It closes dialog 3 and the loading state, fills the activity's track-info fields (blank artist,
 * album and year when info is null), then opens dialog 2.
 */
package com.norbelix.Houceine_Eljassmi;

final class TrackInfoCallback implements DetailsCallback {

	final Audio570049 activity;
	final AudioItem item;

	TrackInfoCallback(Audio570049 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackInfo info) {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		// Here resetTrackInfoState runs after the fields are filled, while TrackInfoRunnable calls
		// it before filling them.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
