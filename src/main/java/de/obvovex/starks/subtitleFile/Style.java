package de.obvovex.starks.subtitleFile;

/******************************************************************************
 * Style of a caption; SRT keeps its styling in the HTML content, so a
 * Caption's style stays null.
 *****************************************************************************/
public class Style {
}
