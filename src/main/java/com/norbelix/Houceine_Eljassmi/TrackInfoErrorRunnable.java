package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio570049 activity;
  
  TrackInfoErrorRunnable(Audio570049 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Unlike the other handlers, this one does not call dismissLoadingState.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
