/*
 * Shows track info using only the item's own title and description, with the other fields blanked.
 * The progress dialog is closed and the state is reset before the fields are filled, and the
 * details dialog is opened last.
 */
package com.norbelix.Houceine_Eljassmi;

final class TrackInfoFallbackTask implements Runnable {
	final Audio570024 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio570024 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info, dialog 2: showing track info
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.resetTrackInfoState();
		
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoDisplay();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
