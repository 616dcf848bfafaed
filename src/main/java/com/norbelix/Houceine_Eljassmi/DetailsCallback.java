package com.norbelix.Houceine_Eljassmi;

/**
 * Receives the tags of a file; info is null when the file has none.
 */
interface DetailsCallback {
    void onDetails(TrackInfo info);
}
