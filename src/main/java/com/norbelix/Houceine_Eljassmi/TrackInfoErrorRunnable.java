package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio570049 this$0;
  
  TrackInfoErrorRunnable(Audio570049 audio570034)
  {
    this$0 = audio570034;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Unlike the other handlers, this one does not call
    // dismissLoadingState.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
