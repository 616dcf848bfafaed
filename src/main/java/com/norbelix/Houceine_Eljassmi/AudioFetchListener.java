package com.norbelix.Houceine_Eljassmi;

final class AudioFetchListener implements MetadataFetchTask.FetchListener {
	final Audio570072 activity;
	final AudioItem item;

	AudioFetchListener(Audio570072 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onMetadataFetched(TrackMetadata meta) {
		activity.showTrackMetadata(item, meta);
	}

	/**
	 * Only statuses -3 and -1 store the response in lastPageHtml. Any other status leaves it
	 * unchanged.
	 */
	@Override public final void onFetchStatus(String response, int status) {
		if ((status == -3) || (status == -1))
			this.activity.lastPageHtml = response;
	}
}
