package de.obvovex.starks.ui;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.nortaren.ears.stub.EarsEngine;

import de.obvovex.StarksTestCase;
import de.obvovex.starks.R;
import de.obvovex.starks.subtitleFile.FormatSRT;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends StarksTestCase {

    /** Film position (ms) at which the microphone starts to hear the film; 2 s of it are heard. */
    private static final int T = 29000;

    private ServiceController<SyncService> sync;
    private volatile long soundStart;

    /** Runs the commands sent to the sync service in it, as the system would. */
    private void deliver() {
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
        final short[] cut = Arrays.copyOfRange(FilmService.audio("1"), T * 16, (T + 2000) * 16);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long heard;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    while (soundStart == 0) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(Math.max(0, soundStart + (heard + size) / 16 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, heard++) {
                    data[offset + i] = heard < cut.length ? cut[(int) heard] : 0;
                }
                return size;
            }
        });
    }

    @Test
    public void downloadedFilmPlaysSubtitlesFromTheMatchedPosition() throws Exception {
        EarsEngine.setLicensed(true);
        microphone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFilmFragment(login().getAllFilms().get(0), "");
        waitFor(() -> true);
        View page = main.getFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        page.findViewById(R.id.film_download).performClick();
        await(() -> page.findViewById(R.id.film_play).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.film_play).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerActivity player = screen.get();
        await(() -> player.mPlayer != null && ShadowLog.getLogsForTag("SyncService").toString().contains("Finger Print Inited"));
        // the service's subtitles, RSA-unwrapped key and AES-decrypted into files/temp
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/films.json")), StandardCharsets.UTF_8));
        File temp = new File(app.getFilesDir(), "temp/tempFile.srt");
        assertEquals(catalogue.getJSONArray("films").getJSONObject(0).getString("srt"), new String(Files.readAllBytes(temp.toPath()), StandardCharsets.UTF_8));

        // the film is heard from T: the captions starting at 32 s and 38 s show when the film gets there
        TextView subtitles = (TextView) player.findViewById(R.id.player_subtitles);
        soundStart = System.currentTimeMillis();
        showsAt(subtitles, "Das ist das Zeichen.", 32000);
        showsAt(subtitles, "Komm, wir gehen hinunter.", 38000);
        View progress = player.findViewById(R.id.greta_sync_progress);
        assertEquals(View.GONE, progress.getVisibility());

        // pause; play listens again (the service records, the progress shows); sync restarts listening
        player.findViewById(R.id.greta_layout_pause).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.greta_layout_play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.greta_layout_pause).getVisibility());
        player.findViewById(R.id.greta_layout_play).performClick();
        await(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals("", subtitles.getText().toString());
        player.findViewById(R.id.greta_layout_sync).performClick();
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra(SyncService.SYNC_START));

        // each tap applies the size the previous one chose: 24, 34, 44 at most, down to 14
        View plus = player.findViewById(R.id.plus_button), minus = player.findViewById(R.id.minus_button);
        for (int i = 0; i < 3; i++) {
            plus.performClick();
        }
        assertEquals(sp(44), subtitles.getTextSize(), 0.01);
        for (int i = 0; i < 4; i++) {
            minus.performClick();
        }
        assertEquals(sp(14), subtitles.getTextSize(), 0.01);

        player.findViewById(R.id.action_bar_right_button).performClick();
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("title=Der stille Hafen"));

        player.findViewById(R.id.action_bar_left_button).performClick();
        await(() -> progress.getVisibility() == View.GONE);
        assertFalse(temp.exists());
        assertTrue(player.isFinishing());
        screen.pause().stop().destroy();
    }

    private void showsAt(final TextView subtitles, final String caption, int filmMs) {
        await(() -> subtitles.getText().toString().equals(caption));
        long at = System.currentTimeMillis() - soundStart;
        assertTrue(caption + " shown at " + at, at > filmMs - T - 300 && at < filmMs - T + 1000);
    }

    private float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    @Test
    public void brokenSrtBlockIsSkippedAndNoted() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,500\n<i>Eins</i>\nzwei\n\n"
                + "x\n00:00:03,000 --> 00:00:04,000\nkaputt\n\n"
                + "3\n00:00:05,000 --> 00:00:04,000\nrueckwaerts\n\n"
                + "4\n00:00:06,000 --> 00:00:07,000\nVier\n";
        TimedTextObject tto = new FormatSRT().parseFile("f.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, tto.captions.size());
        assertEquals("<i>Eins</i><br />zwei", tto.captions.get(1000).content);
        assertEquals(2500, tto.captions.get(1000).end.mseconds);
        assertEquals("Vier", tto.captions.get(6000).content);
        assertEquals("f.srt: broken block ending at line 8 skipped\nf.srt: broken block ending at line 12 skipped\n", tto.warnings);
    }
}
