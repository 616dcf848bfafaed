package com.norbelix.Houceine_Eljassmi;

/**
 * How a podcast episode is played; its ordinal is the PLAYER_TYPE extra, so STREAM is 0.
 */
enum PlayerType {
    STREAM
}
