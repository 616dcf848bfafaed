package com.norbelix.Houceine_Eljassmi;

final class TrackInfoCallback implements DetailsCallback {

	final Audio570049 this$0;
	final AudioItem val$audioItem;

	TrackInfoCallback(Audio570049 audio570034, AudioItem audioitem) {
		this$0 = audio570034;
		val$audioItem = audioitem;
	}

	@Override
	public final void onDetails(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.dismissLoadingState();
		this$0.trackInfoTitle = val$audioItem.title;
		// A null info still opens dialog 2, and artist, album and year are blanked so the previous
		// track's values do not remain.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoState();
		this$0.showDialog(2);
	}
}
