package de.obvovex.starks.subtitleFile;

import java.util.TreeMap;

/******************************************************************************
 * Parsed subtitle file: the captions keyed by start time in milliseconds, so
 * captions.values() gives them in start-time order, and the non fatal
 * problems met while parsing.
 *****************************************************************************/
public class TimedTextObject {

    /**
     * Keys are unique; FormatSRT bumps a clashing start by 1 ms, so a key can be slightly later
     * than its caption's start.
     */
    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
    /**
     * One line is appended per skipped block; the string stays empty when nothing was skipped.
     */
    public String warnings = "";
}
