/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.norbelix.Houceine_Eljassmi;

import android.widget.Toast;

final class Audio570049ErrorRunnable implements Runnable {
    final Audio570049 owner;
    Audio570049ErrorRunnable(final Audio570049 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
