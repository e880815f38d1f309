/*
 * Shows the captions of a parsed SRT file in a TextView on a wall-clock schedule, as if a player
 * were running. The constructor parses the file into a caption list. play or seekTo starts a
 * PlayerTask that schedules the first caption after the position on showTimer. showSubtitle then
 * schedules hideSubtitle on hideTimer, and hideSubtitle schedules the next caption, so each
 * caption drives the next. Every link carries the position and wall time taken at start, which
 * lets each gap be corrected for drift; isPlaying gates the scheduling, and all text changes are
 * posted to the UI thread.
 */
package de.obvovex.starks.subtitleFile;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.ga.GoogleAnalyticsHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SRTPlaybackEmulator {
    AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f ) ;
    /**
     * The code treats list order as playback order, since the next caption is found by index.
     */
    ArrayList<Caption> subtitles;
    private TextView mTextView;
    private Activity mActivity;
    private Timer showTimer;
    private Timer hideTimer;
    /**
     * Set by play, cleared by pause and stop; scheduled tasks read it before scheduling more,
     * which ends the caption chain.
     */
    private boolean isPlaying;
    private PlayerTask mPlayer;
    private String oldText;
    private TimedTextObject timedTextObject;
    private String filmName;
    private boolean bHalfEventSent;
    private boolean bFinishedEventSent;


    /**
     * The path is what gets opened, so a missing file throws FileNotFoundException here; fileName
     * is only handed to the parser.
     */
    public SRTPlaybackEmulator(Activity ctx, TextView tv, String fileName, String path) throws FileNotFoundException, IOException {
        Log.d("STR Player", "Init. File: "+fileName+", Path: "+path);
        mActivity = ctx;
        mTextView = tv;
        FormatSRT formatSRT = new FormatSRT();
        timedTextObject = formatSRT.parseFile(fileName, new FileInputStream(path));
        subtitles = new ArrayList<Caption>(timedTextObject.captions.values());
        Log.d("STR Player", "Init subtitles size: "+subtitles.size());
        Log.d("STR Player", "Warnings: "+timedTextObject.warnings);
    }

    /**
     * A cancelled Timer drops its pending tasks and cannot take new ones, so fresh timers are
     * made; shows and hides left over from an earlier run never fire.
     */
    public void reInitializeTimers() {
        if(showTimer != null)   { showTimer.cancel(); }
        showTimer =   new Timer();
        if(hideTimer != null)   { hideTimer.cancel(); }
        hideTimer =   new Timer();
    }

    public void setFilmName(String s) {
        this.filmName = s;
    }

    /**
     * The timers must be renewed before the task starts, because the task schedules straight onto
     * showTimer; setPosition also takes the wall-clock reference.
     */
    private void play(long position) {
        isPlaying = true;
        reInitializeTimers();
        mPlayer = new PlayerTask();
        mPlayer.setPosition(position);
        mPlayer.start();
    }


    public void play() {
       // Starts the subtitles from the film's beginning.
       play( 0 ) ;
    }


    /**
     * The position is in subtitle milliseconds; unlike play(), this path sends the "Playback
     * Started" event with the film name and account email first.
     */
    public void seekTo(int position) {
        GoogleAnalyticsHandler.sendEventParams(mActivity,
                "Playback",
                "Playback Started",
                filmName,
                DebeseApp.getEmail(mActivity));
        play( position ) ;
    }


    /**
     * Only clears the flag: the current caption still hides on time, but no further caption is
     * scheduled after it.
     */
    public void pause() {
        isPlaying = false;
    }


    /**
     * Clears the shown text and cancels every pending show or hide.
     */
    public void stop() {
        isPlaying = false;
        mPlayer = null;
        updateTextBlock(Html.fromHtml(""));
        reInitializeTimers();
    }


    /**
     * Runs on a timer thread; syncPosition and syncTime are passed along the chain unchanged from
     * the call that started playback.
     */
    public void showSubtitle(final Caption caption,final long syncPosition, final long syncTime) {
        Log.d("Starks", "Show subtitle "+caption.content);
        final Spanned newText = Html.fromHtml(caption.content);
        updateTextBlock(newText);

        // The last caption's end stands for the film's length, so the 60% mark compares against it.
        long totalDuration = subtitles.get(subtitles.size()-1).end.mseconds;

        // Example: a last caption ending at 100000 ms makes the threshold 60000 ms; the flag keeps
        // the event to one send per emulator.
        if(!bHalfEventSent && caption.start.getMseconds() > 6*totalDuration/10) {
            GoogleAnalyticsHandler.sendEventParams(mActivity,
                    "Playing",
                    "Played 60%",
                    filmName,
                    DebeseApp.getEmail(mActivity));
            bHalfEventSent = true;
        }
        // Sent once, when the caption that ends the film shows.
        if(!bFinishedEventSent && caption.end.getMseconds() == totalDuration) {
            GoogleAnalyticsHandler.sendEventParams(mActivity,
                    "Playback",
                    "Playback finished",
                    filmName,
                    DebeseApp.getEmail(mActivity));
            bFinishedEventSent = true;
        }

        // Example: a caption from 5000 to 8000 ms is hidden 3000 ms after it appears.
        long timeToShow = caption.end.getMseconds() - caption.start.getMseconds();
        if(isPlaying)   hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideSubtitle(caption,syncPosition,syncTime);
            }
        }, timeToShow);

    }


    public void hideSubtitle(final Caption caption,final long syncPosition, final long syncTime) {
        Spanned oldText = Html.fromHtml(caption.content);
        Log.d("Starks", "Hide Subtile "+caption.content);
        updateTextBlock(Html.fromHtml(""));
        final Caption nextSubtitle = getNextSubtitle(caption);

        // Wall time since playback started, compared below with how far subtitle time has moved
        // from the start position to this caption's end.
        long realTimePassed = System.currentTimeMillis() - syncTime;
        long subtitleTimePassed = caption.end.getMseconds() - syncPosition;
        Log.d("Starks", "Realtime passed "+realTimePassed + " subtitle passed "+subtitleTimePassed);
        Log.d("Starks", "Correction" + (realTimePassed-subtitleTimePassed));

        if (isPlaying  && nextSubtitle != null)  {
            // shift the next show by the drift between real time and subtitle time
            long timeToShow = (nextSubtitle.start.getMseconds() - caption.end.getMseconds()) - (realTimePassed-subtitleTimePassed);
            // When the schedule lags by more than the gap, the next caption shows at once.
            if(timeToShow < 0) timeToShow = 0;
            showTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isPlaying) showSubtitle(nextSubtitle,syncPosition,syncTime);
                }
            }, timeToShow);
        }
    }


    /**
     * Matches by equals and returns the element after the first match; null when the caption is
     * last or not in the list.
     */
    public Caption   getNextSubtitle(Caption caption) {
        if ((subtitles != null) && (subtitles.contains(caption))) {
            int index = subtitles.indexOf(caption);
            index++;
            if (index < subtitles.size()) {
                return subtitles.get(index);
            }
        }
        return null;
    }


    private void updateTextBlock(final Spanned text) {
        // Callers run on Timer threads, and the TextView may only be changed on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(text);
            }
        });
    }


    /**
     * Its run only schedules the first caption and ends; later captions follow through
     * hideSubtitle.
     */
    class PlayerTask extends Thread implements Runnable {

        /**
         * 0 when the file parsed to no captions.
         */
        private int totalDuration = subtitles.isEmpty() ? 0 :
                      subtitles.get(subtitles.size()-1).end.mseconds
                    - subtitles.get(subtitles.size()-1).start.mseconds;

        long syncPosition;
        long syncTime;


        /**
         * The pair of subtitle position and wall time is the reference point for every drift
         * correction in the chain.
         */
        void setPosition(long pos) {
            syncPosition = pos;
            syncTime = System.currentTimeMillis();
            Log.d("SRTPlayer", "Position set to "+syncPosition);
        }

        @Override
        public void run() {
            for(int i = 0; i < subtitles.size(); i++) {
                final Caption caption = subtitles.get(i);
                // Strictly later only: a caption starting at or before the position, even one
                // still running, is skipped. Example: position 5000 with starts 4000, 5000, 7000
                // schedules the 7000 caption after 2000 ms.
                if ( caption.start.mseconds > syncPosition)  {
                    long timeDifference = caption.start.mseconds - syncPosition;
                    showTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            showSubtitle(caption,syncPosition,syncTime);
                        }
                    }, timeDifference);
                    break;
                }
            }
        }
    }
}
