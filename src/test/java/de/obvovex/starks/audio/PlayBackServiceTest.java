/*
 * Drives the playback service through MainActivity's playback methods, checking the media player's
 * state and the local broadcasts the service sends. Robolectric's media player shadow decides what
 * each data source does: file registers media info, or the test registers an exception, for a path
 * before the service opens it. command takes the next service intent the activity started and runs
 * it in one service instance, as the system would, so it must be called once after each activity
 * call. The receiver registered in mainScreen collects the extra keys of every PLAYBACK_EVENT
 * broadcast into events, so the tests check which events came and in what order.
 */
package de.obvovex.starks.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.ui.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayBackServiceTest extends StarksTestCase {

    private MainActivity main;
    /**
     * Null until the first command; later commands reuse this controller, so the service and its
     * media player stay the same across calls.
     */
    private ServiceController<PlayBackService> service;
    /**
     * JUnit makes a new test instance per test method, so this list starts empty in each test.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void mainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the extra keys are kept, because each event is told apart by the key it carries,
        // not by its value.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter(PlayBackService.PLAYBACK_EVENT));
    }

    /** A file in the app's storage; the media framework (Robolectric's) knows what it holds. */
    private String file(String name, ShadowMediaPlayer.MediaInfo info) throws Exception {
        // The bytes only make the file exist; what playback sees comes from the media info
        // registered below.
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        out.close();
        // The data source must be built from the same path string the service will receive, or the
        // shadow will not match it to this info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(f.getPath())), info);
        return f.getPath();
    }

    /** Runs the command the activity sent last in the service, as the system would. */
    private ShadowMediaPlayer command() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The first command creates the service with its intent; later ones feed the next intent
        // to the same instance, so create runs only once.
        service = service == null ? Robolectric.buildService(PlayBackService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
        // An always-true condition is used only to give queued work a chance to run before the
        // player is read.
        waitFor(() -> true);
        // The player is taken from the service's private mediaPlayer field by reflection, so
        // renaming that field breaks these tests.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.get(), "mediaPlayer"));
    }

    @Test
    public void filePreparesThenSeekPlaysPauseAndStop() throws Exception {
        // MediaInfo(60000, 0) is a 60000 ms file with no preparation delay, so prepare completes
        // at once and exactly one prepared event is sent.
        main.initPlayback(file("film.wav", new ShadowMediaPlayer.MediaInfo(60000, 0)));
        ShadowMediaPlayer player = command();
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        assertEquals(List.of(PlayBackService.EVENT_PLAYER_PREPARED), events);

        // startPlayback(12000) must both seek to 12000 ms and start playing; the raw position
        // confirms the seek.
        main.startPlayback(12000);
        player = command();
        assertTrue(player.isReallyPlaying());
        assertEquals(12000, player.getCurrentPositionRaw());
        assertTrue(PlayBackService.isPlaying());

        main.pausePlayback();
        player = command();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(PlayBackService.isPlaying());

        // Stopping is done by stopping the service, not by a command; destroy is then run by hand,
        // as the system would, and must release the player (state END).
        main.stopPlayback();
        assertEquals(PlayBackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(PlayBackService.isRunning());
    }

    @Test
    public void playSeekAndPauseBeforeAnyPathDoNothing() {
        // Play and pause sent before any path was given, then a plain start with no extras, must
        // neither start playback nor fail.
        main.startPlayback(12000);
        main.pausePlayback();
        // Created without an intent, since each command below brings its own.
        service = Robolectric.buildService(PlayBackService.class).create();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // a plain start, as after a restart of the service
        service.withIntent(new Intent(app, PlayBackService.class)).startCommand(0, 3);
        assertFalse(PlayBackService.isPlaying());
    }

    @Test
    public void newPathReleasesTheOldPlayerAndAMissingFileBroadcastsError() throws Exception {
        main.initPlayback(file("film.wav", new ShadowMediaPlayer.MediaInfo(60000, 0)));
        ShadowMediaPlayer first = command();
        String missing = new File(app.getFilesDir(), "missing.wav").getPath();
        // The shadow throws FileNotFoundException when this path is set as a data source; the file
        // itself is never created.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(missing)), new FileNotFoundException(missing));
        main.initPlayback(missing);
        command();
        // Giving a new path must release the first player (END) before the new one is tried.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // The error event may arrive after command returns, so it is awaited rather than asserted
        // at once.
        waitFor(() -> events.contains(PlayBackService.EVENT_ERROR));
    }

    @Test
    public void badFileBroadcastsError() throws Exception {
        // A preparation delay of -1 makes the shadow never finish preparing, so only the error
        // raised below can end it.
        main.initPlayback(file("broken.wav", new ShadowMediaPlayer.MediaInfo(0, -1)));
        ShadowMediaPlayer player = command();
        // the decoder gives up on the file while preparing it
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        waitFor(() -> events.contains(PlayBackService.EVENT_ERROR));
        // The prepare that never completed must not have reported prepared.
        assertFalse(events.contains(PlayBackService.EVENT_PLAYER_PREPARED));
    }
}
