/*
 * Checks the film player and the parts it uses: a downloaded film whose subtitles are decrypted to
 * a temp file and shown at the positions matched from microphone audio, the retry of a failed
 * decryption, sync events that must be ignored, the microphone permission flow, and the SRT parser
 * and playback emulator. The microphone is Robolectric's audio record shadow fed with the film's
 * own audio from T, paced to real time from soundStart, which stays 0 until the test starts the
 * clock. deliver runs every intent sent to SyncService in one service instance, and await calls
 * deliver on each poll, so the sync service keeps getting commands while a condition is awaited.
 */
package de.obvovex.starks.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.nortaren.ears.stub.EarsEngine;

import de.obvovex.DebeseApp;
import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;
import de.obvovex.starks.subtitleFile.FormatSRT;
import de.obvovex.starks.subtitleFile.SRTPlaybackEmulator;
import de.obvovex.starks.subtitleFile.TimedTextObject;
import de.obvovex.starks.sync.SyncService;
import de.obvovex.stub.FilmService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends StarksTestCase {

    /** Film position (ms) at which the microphone starts to hear the film; 2 s of it are heard. */
    private static final int T = 29000;

    /**
     * One sync service per test, created by the first command and reused for later ones.
     */
    private ServiceController<SyncService> sync;
    /**
     * Wall clock time (ms) at which the film is heard from T; 0 keeps the microphone blocked.
     * volatile because the audio reader thread polls it while the test thread sets it.
     */
    private volatile long soundStart;

    /** Runs the commands sent to the sync service in it, as the system would. */
    private void deliver() {
        // Drains every started service intent; those meant for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SyncService.class.getName())) {
                sync = sync == null ? Robolectric.buildService(SyncService.class, i).create() : sync.withIntent(i);
                sync.startCommand(0, 1);
            }
        }
    }

    private void await(final BooleanSupplier condition) {
        waitFor(() -> {
            deliver();
            return condition.getAsBoolean();
        });
    }

    /** The microphone in a room where the film plays from T, in real time. */
    private void microphone() {
        // The code takes 16 samples per ms, so the cut is samples 464000 to 496000, film time
        // 29000 to 31000 ms.
        final short[] cut = Arrays.copyOfRange(FilmService.audio("1"), T * 16, (T + 2000) * 16);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long heard;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Reads block until soundStart is set, so nothing is heard before the test
                    // starts the clock.
                    while (soundStart == 0) {
                        Thread.sleep(10);
                    }
                    // Each read returns only when real time has reached the end of the samples it
                    // gives: with heard 16000 and size 1600, it waits until soundStart + 1100 ms.
                    Thread.sleep(Math.max(0, soundStart + (heard + size) / 16 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                for (int i = 0; i < size; i++, heard++) {
                    // After the 2 s cut, the room is silent (zeros).
                    data[offset + i] = heard < cut.length ? cut[(int) heard] : 0;
                }
                return size;
            }
        });
    }

    @Test
    public void downloadedFilmPlaysSubtitlesFromTheMatchedPosition() throws Exception {
        // The engine is set licensed before anything starts listening.
        EarsEngine.setLicensed(true);
        microphone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first film of the logged-in account is opened as the film page.
        main.showFilmFragment(login().getAllFilms().get(0), "");
        waitFor(() -> true);
        View page = main.getFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        page.findViewById(R.id.film_download).performClick();
        // The play button turns visible once the download has finished.
        await(() -> page.findViewById(R.id.film_play).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.film_play).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The player is built from the intent the film page started.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerActivity player = screen.get();
        // Ready once the media player exists and the sync service has logged that its fingerprint
        // was initialised.
        await(() -> player.mPlayer != null && ShadowLog.getLogsForTag("SyncService").toString().contains("Finger Print Inited"));
        // the service's subtitles, RSA-unwrapped key and AES-decrypted into files/temp
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/films.json")), StandardCharsets.UTF_8));
        File temp = new File(app.getFilesDir(), "temp/tempFile.srt");
        // The decrypted temp file must hold exactly the catalogue's srt text for the first film.
        assertEquals(catalogue.getJSONArray("films").getJSONObject(0).getString("srt"), new String(Files.readAllBytes(temp.toPath()), StandardCharsets.UTF_8));

        // the film is heard from T: the captions starting at 32 s and 38 s show when the film gets there
        TextView subtitles = (TextView) player.findViewById(R.id.player_subtitles);
        // From here, wall time elapsed since soundStart equals film time minus T.
        soundStart = System.currentTimeMillis();
        // The caption at 32000 ms is expected about 3000 ms (32000 - T) after soundStart.
        showsAt(subtitles, "Das ist das Zeichen.", 32000);
        showsAt(subtitles, "Komm, wir gehen hinunter.", 38000);
        View progress = player.findViewById(R.id.greta_sync_progress);
        // The sync progress is hidden once a position was matched.
        assertEquals(View.GONE, progress.getVisibility());

        // pause; play listens again (the service records, the progress shows); sync restarts listening
        player.findViewById(R.id.greta_layout_pause).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.greta_layout_play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.greta_layout_pause).getVisibility());
        player.findViewById(R.id.greta_layout_play).performClick();
        await(() -> progress.getVisibility() == View.VISIBLE);
        // While listening again, no caption is shown.
        assertEquals("", subtitles.getText().toString());
        player.findViewById(R.id.greta_layout_sync).performClick();
        // peek leaves the intent in place for a later deliver.
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra(SyncService.SYNC_START));

        // each tap applies the size it chooses: from 24 up to 44 at most, down to 14
        View plus = player.findViewById(R.id.plus_button), minus = player.findViewById(R.id.minus_button);
        // Three taps up are enough to reach the cap of 44, and four taps down end at the floor of
        // 14.
        for (int i = 0; i < 3; i++) {
            plus.performClick();
        }
        // getTextSize is in pixels, so the expected sp value is converted with the same display
        // metrics.
        assertEquals(sp(44), subtitles.getTextSize(), 0.01);
        for (int i = 0; i < 4; i++) {
            minus.performClick();
        }
        assertEquals(sp(14), subtitles.getTextSize(), 0.01);

        player.findViewById(R.id.action_bar_right_button).performClick();
        // The share action is checked through the ShareDialog log line, which must name the film's
        // title.
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("title=Der stille Hafen"));

        // The left button closes the player: listening stops, the decrypted temp file is removed
        // and the activity finishes.
        player.findViewById(R.id.action_bar_left_button).performClick();
        await(() -> progress.getVisibility() == View.GONE);
        assertFalse(temp.exists());
        assertTrue(player.isFinishing());
        // The lifecycle is run to the end so nothing of this screen outlives the test.
        screen.pause().stop().destroy();
    }

    private void showsAt(final TextView subtitles, final String caption, int filmMs) {
        await(() -> subtitles.getText().toString().equals(caption));
        // The elapsed time is film time minus T, as soundStart marks film time T.
        long at = System.currentTimeMillis() - soundStart;
        // Allowed window is 300 ms early to 1000 ms late: for 32000 ms the caption must show
        // between 2700 and 4000 ms after soundStart.
        assertTrue(caption + " shown at " + at, at > filmMs - T - 300 && at < filmMs - T + 1000);
    }

    private float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    /** The player screen for film 1, whose subtitles are not on the device (decrypted: marked so). */
    private ActivityController<PlayerActivity> open(boolean decrypted) {
        // The decrypted flag stored for film 1 decides whether the screen starts decrypting; the
        // intent names s.srt as its subtitle file.
        DebeseApp.setDecryptedDone(app, decrypted, "1");
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("film", "{\"id\":\"1\",\"subtitle_url\":\"s.srt\"}");
        // create, start and resume are called without visible(), and the controller is returned so
        // a test can drive the lifecycle further.
        return Robolectric.buildActivity(PlayerActivity.class, intent).create().start().resume();
    }

    @Test
    public void failedDecryptionIsRetriedOnceAndAResumeDoesNotWaitForAStoppedOne() throws Exception {
        ActivityController<PlayerActivity> screen = open(false);
        PlayerActivity player = screen.get();
        // Busy-waits until the decrypt task has started running.
        while (!player.runningDecrypt) {
            Thread.sleep(5);
        }
        // stopped while it runs, back before it has reported: if the resume waits, this frees it after 5 s
        screen.pause().stop();
        Thread unstick = new Thread(() -> {
            try {
                Thread.sleep(5000);
                // Clearing the cancel flag frees a resume that would wait on the stopped decrypt.
                player.helper.setCancelDecrypt(false);
            } catch (InterruptedException e) {
            }
        });
        unstick.start();
        long start = System.currentTimeMillis();
        screen.restart().start().resume();
        unstick.interrupt();
        // The resume must return in under 5 s, so it did not wait for the stopped task.
        assertTrue(System.currentTimeMillis() - start < 5000);
        waitFor(() -> player.decryptTask.getStatus() == AsyncTask.Status.FINISHED);
        // Each decrypt run logs Start Process!, so this count fixes how many runs the failed
        // decryption and the resume cause together.
        assertEquals(3, ShadowLog.getLogsForTag("PlayerActivity").stream().filter(l -> l.msg.equals("Start Process!")).count());
    }

    @Test
    public void matchWithoutReadableSubtitlesAndEventsAfterCloseAreIgnored() {
        ActivityController<PlayerActivity> screen = open(true);
        PlayerActivity player = screen.get();
        // A match at 31000 ms with no readable subtitles must not start playback, so the pause
        // button stays hidden.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncService.SYNC_EVENT).putExtra(SyncService.SYNC_TIMESTAMP, 31000L));
        waitFor(() -> true);
        assertEquals(View.GONE, player.findViewById(R.id.greta_layout_pause).getVisibility());
        // After destroy, a sync-start event must not show progress again; progress is hidden by
        // hand first so any change would be seen.
        screen.pause().stop().destroy();
        View progress = player.findViewById(R.id.greta_sync_progress);
        progress.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncService.SYNC_EVENT).putExtra(SyncService.SYNC_START, true));
        waitFor(() -> true);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void declinedMicrophoneIsAskedAgainOnlyBySync() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<PlayerActivity> screen = open(true);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // The denial is delivered by hand with the request's own code and permissions.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // the closing dialog resumes the screen
        screen.pause().resume();
        // The resume must not ask again: the same request is still the last one recorded.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        screen.get().findViewById(R.id.greta_layout_sync).performClick();
        // Tapping sync must make a new request for the microphone.
        assertNotSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void subtitlesPlayFromTheStartAndReportSixtyPercentAndTheEnd() throws Exception {
        File srt = new File(app.getFilesDir(), "s.srt");
        // Three captions: A at 100–300 ms, B at 400–600 ms and C at 700–1000 ms, so the subtitles
        // last 1000 ms.
        Files.write(srt.toPath(), "1\n00:00:00,100 --> 00:00:00,300\nA\n\n2\n00:00:00,400 --> 00:00:00,600\nB\n\n3\n00:00:00,700 --> 00:00:01,000\nC\n".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        new SRTPlaybackEmulator(activity, text, "s.srt", srt.getPath()).play();
        // The emulator plays in real time, so the test waits for its finish line under the
        // EasyTracker tag.
        waitFor(() -> ShadowLog.getLogsForTag("EasyTracker").toString().contains("Playback finished"));
        // 60% of the 1000 ms are passed with the caption at 700 ms, not the one at 400 ms
        String log = ShadowLog.getLogs().toString();
        // indexOf gives -1 for a missing line, so a missing 60% line fails this check.
        assertTrue(log.indexOf("Played 60%") > log.indexOf("Show subtitle C"));
        // a file without captions shows nothing
        Files.write(srt.toPath(), new byte[0]);
        // Seeking in an empty file must not throw.
        new SRTPlaybackEmulator(activity, text, "s.srt", srt.getPath()).seekTo(0);
    }

    @Test
    public void brokenSrtBlockIsSkippedAndNoted() throws Exception {
        // Block 2 has a non-numeric index and block 3 ends before it starts; both are skipped,
        // leaving captions at 1000 and 6000 ms.
        String srt = "1\n00:00:01,000 --> 00:00:02,500\n<i>Eins</i>\nzwei\n\n"
                + "x\n00:00:03,000 --> 00:00:04,000\nkaputt\n\n"
                + "3\n00:00:05,000 --> 00:00:04,000\nrueckwaerts\n\n"
                + "4\n00:00:06,000 --> 00:00:07,000\nVier\n";
        TimedTextObject tto = new FormatSRT().parseFile("f.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, tto.captions.size());
        // Captions are keyed by start ms; lines of one caption are joined with <br /> and their
        // tags are kept.
        assertEquals("<i>Eins</i><br />zwei", tto.captions.get(1000).content);
        assertEquals(2500, tto.captions.get(1000).end.mseconds);
        assertEquals("Vier", tto.captions.get(6000).content);
        assertEquals("f.srt: broken block ending at line 8 skipped\nf.srt: broken block ending at line 12 skipped\n", tto.warnings);
    }
}
