package com.norbelix.Houceine_Eljassmi;

/**
 * Keeps the item the fetch was started for, so onTrackInfoDownloaded passes the result on together with it.
 */
final class TrackFetchListener implements MetadataFetchListener {
  final Audio570049 this$0;
  final AudioItem val$audioItem;

  TrackFetchListener(Audio570049 audio570034, AudioItem audioitem)
  {
    this$0 = audio570034;
    val$audioItem = audioitem;

  }

  @Override
  public final void onTrackInfoFailed(String s, int i)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. All other codes are ignored.
    if(i == -3 || i == -1)
      this$0.lastBadHtml = s;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackMetadata fetchresult)
  {
    this$0.onTrackInfoReady(val$audioItem, fetchresult);
  }
}
