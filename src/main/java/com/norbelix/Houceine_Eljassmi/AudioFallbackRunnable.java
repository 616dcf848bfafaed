/*
 * Shows dialog 2 for an item without fetched details: it closes dialog 3 and the loading state,
 * fills title and description from the item and blanks the other fields.
 */
package com.norbelix.Houceine_Eljassmi;

final class AudioFallbackRunnable implements Runnable {
	final Audio570049 activity;
	final AudioItem item;

	AudioFallbackRunnable(Audio570049 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		// The reset comes before the fields are filled, whereas AudioDetailsCallback resets after
		// filling them.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
