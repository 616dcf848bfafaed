package com.norbelix.Houceine_Eljassmi;

/**
 * Fills the activity's track fields for one item and opens the track-info dialog.
 */
final class TrackInfoDetailsCallback implements DetailsCallback {
	final Audio569955 activity;
	final AudioItem item;
	
	TrackInfoDetailsCallback(Audio569955 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3: getting track info, dialog 2: showing track info
		activity.removeDialog(3);
		activity.hideProgress();
    	
		activity.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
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
		activity.checkIcy();

		activity.showingTrackInfo = true;
		// Here the dialog is reset after the fields are set, just before it is shown.
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
