/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
	final Audio570049 activity;

	AudioErrorRunnable(Audio570049 activity)
	{
		this.activity = activity;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
