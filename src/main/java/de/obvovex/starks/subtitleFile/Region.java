package de.obvovex.starks.subtitleFile;

/******************************************************************************
 * Placement of a caption; SRT sets none, so a Caption's region stays null.
 *****************************************************************************/
public class Region {
}
