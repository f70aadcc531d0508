package com.mivorio.dev137436.app228491;

import java.util.Locale;

/**
 * Formats a play position for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * m:ss, or h:mm:ss from one hour on. 65000 gives "1:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
