package com.norbelix.Houceine_Eljassmi;

/**
 * Passes one item's fetch result to the activity. Error codes other than -3 and -1 leave lastHtml
 * unchanged.
 */
final class TrackInfoFetchListener implements TrackFetcher.FetchListener {
	final Audio569955 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio569955 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(FetchResult fetchResult) {
		activity.showTrackInfo(item, fetchResult);
	}
	
	@Override
	public final void onFetchError(String message, int errorCode) {
		// only the error codes -3 and -1 keep the message
		if ((errorCode == -3) ||
			(errorCode == -1)) {
			activity.lastHtml = message;
		}
	}
}
