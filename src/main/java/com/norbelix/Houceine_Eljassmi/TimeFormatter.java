package com.norbelix.Houceine_Eljassmi;

import java.util.Locale;

/**
 * Formats a player position or duration given in milliseconds.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" below an hour and "h:mm:ss" from an hour on; 61000 gives "1:01".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
