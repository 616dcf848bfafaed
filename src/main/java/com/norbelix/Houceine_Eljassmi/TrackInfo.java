package com.norbelix.Houceine_Eljassmi;

/**
 * The tags of a file: artist, album and year.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
