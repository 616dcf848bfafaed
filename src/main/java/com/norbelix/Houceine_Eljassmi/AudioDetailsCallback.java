/*
 * Handles track details for an item: closes dialog 3 and the loading state, fills the activity's
 * track-info fields, refreshes the display and shows dialog 2.
 */
package com.norbelix.Houceine_Eljassmi;

final class AudioDetailsCallback implements DetailsCallback {
	final Audio570049 activity;
	final AudioItem item;

	AudioDetailsCallback(Audio570049 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onDetails(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with only the item's title and description.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
