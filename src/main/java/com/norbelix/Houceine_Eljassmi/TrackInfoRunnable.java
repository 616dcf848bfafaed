/*
 * Shows the track-info dialog for an item without looked-up details. It closes dialog 3 and the
 * loading state, resets the info state, takes the title and description from the item with the
 * other fields blank, then opens dialog 2.
 */
package com.norbelix.Houceine_Eljassmi;

final class TrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio570049 activity;
  
  TrackInfoRunnable (Audio570049 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.dismissLoadingState();
    activity.resetTrackInfoState();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoDisplay();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
