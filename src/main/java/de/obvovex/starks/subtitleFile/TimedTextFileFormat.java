/*
 * Contract for turning a stream into a TimedTextObject and a TimedTextObject back into file
 * content.
 */
package de.obvovex.starks.subtitleFile;

import java.io.IOException;
import java.io.InputStream;

public interface TimedTextFileFormat {
    public TimedTextObject parseFile(String fileName, InputStream fis) throws IOException, FatalParsingException ;
    public Object toFile (TimedTextObject tto);
}
