package com.norbelix.Houceine_Eljassmi;

/**
 * Keeps the item the fetch was started for, so onTrackInfoDownloaded passes the result on together with it.
 */
final class TrackFetchListener implements MetadataFetchListener {
  final Audio570049 activity;
  final AudioItem item;

  TrackFetchListener(Audio570049 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoFailed(String response, int status)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are ignored.
    if(status == -3 || status == -1)
      activity.lastBadHtml = response;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackMetadata result)
  {
    activity.onTrackInfoReady(item, result);
  }
}
