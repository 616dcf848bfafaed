package com.norbelix.Houceine_Eljassmi;

final class AudioFetchListener implements MetadataFetchListener {
	final Audio570049 activity;
	final AudioItem item;

	AudioFetchListener(Audio570049 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onTrackInfoDownloaded(TrackMetadata meta) {
		activity.onTrackInfoReady(item, meta);
	}

	/**
	 * Only statuses -3 and -1 store the response in lastBadHtml. Any other status leaves it
	 * unchanged.
	 */
	@Override public final void onTrackInfoFailed(String response, int status) {
		if ((status == -3) || (status == -1))
			this.activity.lastBadHtml = response;
	}
}
