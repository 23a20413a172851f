/*
 * Formats milliseconds as minutes and zero-padded seconds: 125300 becomes "2:05", negatives
 * "0:00", an hour "60:00".
 */
package com.bribera.nadadering.arenaofvalor;

import java.util.Locale;

/** Track times as m:ss. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
