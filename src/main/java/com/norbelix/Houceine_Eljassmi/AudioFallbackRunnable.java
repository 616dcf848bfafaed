package com.norbelix.Houceine_Eljassmi;

final class AudioFallbackRunnable implements Runnable {
	final Audio570072 activity;
	final AudioItem item;

	AudioFallbackRunnable(Audio570072 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// State is saved straight after clearing and before the new fields are set, so the saved
		// state holds the cleared values.
		activity.saveTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoInActivity();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
