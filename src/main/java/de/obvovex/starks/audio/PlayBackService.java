/*
 * Plays one audio URI at a time in an unbound service controlled by the extras of each start
 * intent. A path extra builds a new MediaPlayer and prepares it asynchronously. The outcome,
 * prepared or error, goes back to the app as a local broadcast on PLAYBACK_EVENT. Clients then
 * start playback with a seek or plain start intent and halt it with a pause intent. The running
 * and playing state live in static flags, so other components can query them without binding.
 */
package de.obvovex.starks.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class PlayBackService extends Service {

    public static final String PLAYBACK_EVENT = "playback_event";

    public static final String EVENT_PLAYER_PREPARED = "event_prepared";
    public static final String EVENT_PLAYER_PAUSE = "event_pause";
    public static final String EVENT_ERROR = "event_error";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_SEEK_TO_POSITION = "seekTo";

    /**
     * Static so the getters work without a service instance. Both flags reset only in onDestroy,
     * and isPlaying follows calls to play and pause, not the player's own state.
     */
    private static boolean isPlaying = false;
    private static boolean isRunning = false;

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so all control goes through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PlayBackService", "Service Started!");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){

            // Extras are checked in the order pause, seek, path, so an intent carrying several
            // acts only on the first; an intent with none of them resumes playback.
            if (intent.hasExtra(EVENT_PLAYER_PAUSE)){
                pause();
            } else if(intent.hasExtra(EXTRA_SEEK_TO_POSITION)){
                int pos = intent.getIntExtra(EXTRA_SEEK_TO_POSITION, -1);
                if(pos != -1 && mediaPlayer != null) {
                    // Seeking needs a player from an earlier path intent. A missing or -1 position
                    // skips the seek but still resumes.
                    mediaPlayer.seekTo(pos);
                }
                play();
            } else if (intent.hasExtra(EXTRA_PATH)){
                String path = intent.getStringExtra(EXTRA_PATH);
                Uri uri = Uri.parse(path);
                // A new player is created for every path; the previous one is released.
                // Playback waits for the prepared broadcast.
                initPlayerWithData(uri);
            } else {
                play();
            }
            // Set for any non-null intent, even one whose player preparation fails.
            isRunning = true;
        }
        // START_STICKY restarts the service with a null intent, which skips every branch and
        // leaves the player unset; play and pause do nothing until a path arrives.
        return START_STICKY;
    }


    private void sendEvent(String event){
        Intent intent = new Intent(PlayBackService.PLAYBACK_EVENT);
        // Receivers tell events apart by checking for a true boolean extra with the event's name.
        intent.putExtra(event, true);
        LocalBroadcastManager.getInstance(PlayBackService.this).sendBroadcast(intent);
    }

    private void initPlayerWithData(Uri uri) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("StarksFragment Player Error" , "what: " + what + ", extra: " + extra);
                sendEvent(EVENT_ERROR);
                // Returning false marks the error as unhandled, so MediaPlayer goes on to its
                // completion callback; none is set here.
                return false;
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    sendEvent(EVENT_PLAYER_PREPARED);
                }
            });
            // The data source must be set before prepareAsync. An exception from either step is
            // logged and reported as EVENT_ERROR, and the new, unprepared player stays in place.
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            sendEvent(EVENT_ERROR);
        } catch (SecurityException e) {
            Crashlytics.logException(e);
            sendEvent(EVENT_ERROR);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            sendEvent(EVENT_ERROR);
        } catch (IOException e) {
            Crashlytics.logException(e);
            sendEvent(EVENT_ERROR);
        }
    }

    public void play() {
        // Without a player nothing changes, including isPlaying.
        if(mediaPlayer == null) {
            return;
        }
        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        isPlaying = true;
    }

    public void pause() {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
        isPlaying = false;
    }

    @Override
    public void onDestroy() {
        // Releases the player's resources, then clears the static flags, which outlive this
        // instance.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        isRunning = false;
        isPlaying = false;
        super.onDestroy();
    }

    //getters

    public static boolean isRunning() {
        return isRunning;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }
}
