package com.norbelix.Houceine_Eljassmi;

final class TrackInfoRunnable implements Runnable {
  final AudioItem val$audioItem;
  final Audio570049 this$0;
  
  TrackInfoRunnable (Audio570049 audio570034, AudioItem audioitem1)
  {
    this$0 = audio570034;
    val$audioItem = audioitem1;
  }
  
  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are always cleared.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.dismissLoadingState();
    this$0.resetTrackInfoState();
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.refreshTrackInfoDisplay();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
