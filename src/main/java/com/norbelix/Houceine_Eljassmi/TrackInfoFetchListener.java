package com.norbelix.Houceine_Eljassmi;

/**
 * Passes one item's fetch result to the activity. Error codes other than -3 and -1 leave lastBadHtml
 * unchanged.
 */
final class TrackInfoFetchListener implements MetadataFetchListener {
	final Audio570024 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio570024 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoDownloaded(TrackMetadata fetchResult) {
		activity.showTrackInfo(item, fetchResult);
	}
	
	@Override
	public final void onTrackInfoFailed(String message, int errorCode) {
		// only the error codes -3 and -1 keep the message
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			activity.lastBadHtml = message;
		}
	}
}
