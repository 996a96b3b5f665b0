/*
 * Turns a millisecond duration into clock text, adding an hours field only when the duration is at
 * least one hour.
 */
package com.mivorio.dev540689.app540152;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 65,000 gives "1:05". */
    static String format(long millis) {
        // Negative input is clamped to 0 and gives "0:00". The leftover milliseconds are dropped,
        // so 59,999 gives "0:59".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
