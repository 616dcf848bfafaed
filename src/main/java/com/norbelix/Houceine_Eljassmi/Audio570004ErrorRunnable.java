package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

/**
 * Closes the wait dialog and reports that the track info could not be fetched.
 */
final class Audio570004ErrorRunnable implements Runnable {
    final Audio570024 owner;
    Audio570004ErrorRunnable(Audio570024 owner) { this.owner = owner; }
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Track fields and showingTrackInfo stay unchanged; the toast alone reports the failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
