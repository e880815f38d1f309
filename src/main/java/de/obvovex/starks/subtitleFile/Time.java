package de.obvovex.starks.subtitleFile;

import java.util.Locale;

/******************************************************************************
 * A point in time of a subtitle file, in milliseconds.
 *****************************************************************************/
public class Time {

    public int mseconds;

    /**
     * Parses the SRT form "hh:mm:ss,mmm"; anything else throws NumberFormatException.
     */
    public Time(String value) {
        // The value is trimmed first, so the " 00:00:01,000" left by splitting on "-->" still
        // parses. Any field count other than four throws, e.g. "00:01,000".
        String[] parts = value.trim().split("[:,]");
        if (parts.length != 4) {
            throw new NumberFormatException(value);
        }
        // e.g. "01:02:03,004" gives ((1*60+2)*60+3)*1000+4 = 3723004.
        mseconds = ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }

    public int getMseconds() {
        return mseconds;
    }

    /**
     * The SRT form "hh:mm:ss,mmm".
     */
    @Override
    public String toString() {
        // Hours are not wrapped, so 100 hours prints as "100:00:00,000".
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", mseconds / 3600000,
                mseconds / 60000 % 60, mseconds / 1000 % 60, mseconds % 1000);
    }
}
