/*
 * Reads and writes SubRip subtitles. parseFile reads UTF-8 lines, strips a leading byte-order
 * mark, and collects trimmed non-blank lines into a block. At each blank line or at the end of
 * input, it hands the block to addCaption, which builds a Caption keyed by start time in the
 * TimedTextObject's sorted map. toFile walks that map in key order and writes the blocks back,
 * numbered again from 1.
 */
package de.obvovex.starks.subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/******************************************************************************
 * SubRip (.srt) files: blocks of an index line, a "hh:mm:ss,mmm --> hh:mm:ss,mmm"
 * line and text lines, ended by a blank line. The text keeps its HTML tags
 * (e.g. <i>) and its lines are joined with "<br />".
 *****************************************************************************/
public class FormatSRT implements TimedTextFileFormat {

    /**
     * A broken block is skipped and noted in the warnings.
     */
    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        List<String> block = new ArrayList<String>();
        // Counts the final null read too, so lineNumber - 1 is always the last line of the block
        // just closed, at a blank line or at the end of input.
        int lineNumber = 0;
        try {
            String line;
            do {
                line = br.readLine();
                lineNumber++;
                // Only the first line can carry the byte-order mark; left in place, it would make
                // the index line fail the digit check, and the first block would be skipped.
                if (line != null && lineNumber == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line != null && line.trim().length() > 0) {
                    block.add(line.trim());
                } else if (!block.isEmpty()) {
                    if (!addCaption(tto, block)) {
                        tto.warnings += fileName + ": broken block ending at line " + (lineNumber - 1) + " skipped\n";
                    }
                    block.clear();
                }
            } while (line != null);
        } finally {
            br.close();
        }
        return tto;
    }

    private boolean addCaption(TimedTextObject tto, List<String> block) {
        // A one-line block gets an empty array, so the length check rejects it instead of get(1)
        // throwing. Example: "00:00:01,000 --> 00:00:02,500" splits into exactly two parts.
        String[] times = block.size() < 2 ? new String[0] : block.get(1).split("-->");
        if (!block.get(0).matches("\\d+") || times.length != 2) {
            return false;
        }
        Caption caption = new Caption();
        try {
            caption.start = new Time(times[0]);
            // Only the first space-separated token counts, so extra text after the end time is
            // dropped; " 00:00:02,500 X1:10" yields "00:00:02,500".
            caption.end = new Time(times[1].trim().split(" ")[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        // A caption whose end equals its start is accepted; only an end before the start is
        // rejected.
        if (caption.end.mseconds < caption.start.mseconds) {
            return false;
        }
        StringBuilder content = new StringBuilder();
        for (int i = 2; i < block.size(); i++) {
            if (i > 2) {
                content.append("<br />");
            }
            content.append(block.get(i));
        }
        caption.content = content.toString();
        // Example: two captions that both start at 1000 ms get keys 1000 and 1001, while their
        // start times stay 1000.
        int key = caption.start.mseconds;
        // Captions starting at the same time keep their file order.
        while (tto.captions.containsKey(key)) {
            key++;
        }
        tto.captions.put(key, caption);
        return true;
    }

    @Override
    public String[] toFile(TimedTextObject tto) {
        List<String> lines = new ArrayList<String>();
        int index = 1;
        for (Caption caption : tto.captions.values()) {
            lines.add(Integer.toString(index++));
            lines.add(caption.start + " --> " + caption.end);
            // Splits on the same marker that addCaption used to join, giving one output line per
            // text line.
            lines.addAll(Arrays.asList(caption.content.split("<br />")));
            lines.add("");
        }
        return lines.toArray(new String[lines.size()]);
    }
}
