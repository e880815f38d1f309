package de.obvovex.starks.subtitleFile;

/******************************************************************************
 * Simple Caption class for the Internal Subtitle format
 *****************************************************************************/
public class Caption {

    public String content = "";
    public Region region;
    public Style style;
    public Time start;
    public Time end;
}
