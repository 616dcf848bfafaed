package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. dismissLoadingState is not called and no dialog is
 * opened.
 */
final class UnableToGetInfoTask implements Runnable {
	final Audio570024 activity;
	
	UnableToGetInfoTask(Audio570024 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
