package de.obvovex.starks.subtitleFile;

/******************************************************************************
 * A file that cannot be parsed at all (TimedTextFileFormat.parseFile).
 *****************************************************************************/
public class FatalParsingException extends Exception {
}
