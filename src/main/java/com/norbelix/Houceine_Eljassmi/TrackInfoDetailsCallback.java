/*
 * Fills in the activity's track-info fields once details arrive, then opens the details dialog.
 * The progress dialog is closed first. A null result leaves artist, album and year empty, while
 * the title and description always come from the item.
 */
package com.norbelix.Houceine_Eljassmi;

final class TrackInfoDetailsCallback implements DetailsCallback {
	final Audio570024 activity;
	final AudioItem item;
	
	TrackInfoDetailsCallback(Audio570024 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void onDetails(final TrackInfo trackInfo) {
		// dialog 3: getting track info, dialog 2: showing track info
		activity.removeDialog(3);
		activity.dismissLoadingState();
    	
		activity.trackTitle = item.title;
		// A null result blanks the three fields, so values from a previous track are not shown.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoDisplay();

		activity.showingTrackInfo = true;
		// Unlike the fallback task, the state reset happens after the display refresh and after
		// the flag is set.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
