package com.pelrelio.sounds.watercock;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on. 0 gives "0:00", 61,000 gives
     * "1:01" and 3,661,000 gives "1:01:01".
     */
    static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
