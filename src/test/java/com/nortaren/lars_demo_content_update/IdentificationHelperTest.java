/*
 * Tests fingerprint identification and content updates end to end through the app's own classes,
 * on a simulated microphone. Feed and cut build the recorded audio from slices of a film's
 * soundtrack at 16 kHz. The tests check sync broadcasts, direct identification with and without a
 * licence, and that threads and files are released. They also check that a single reference
 * database is shared and that a content update stores, removes and indexes items. Fingerprint
 * loads run as tasks on AsyncTask's serial executor, so each test that loads one waits in
 * awaitLoads before it queries the reference database.
 */
package com.nortaren.lars_demo_content_update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.stub.EarsEngine;
import com.nortaren.ears.xtr.Extractor;
import com.nortaren.ears.xtr.Fingerprint;
import com.nortaren.lars_content.ContentUpdateListener;
import com.nortaren.lars_content.MediaItem;
import com.nortaren.lars_content.impl.metadata.AndroidMetadataEntry;
import com.nortaren.lars_content.impl.metadata.database.MetaDataAdapter;
import com.nortaren.lars_demo_content_update.components.FingerprintDatabase;
import com.nortaren.lars_demo_content_update.components.RecordingIdentificationController;
import com.nortaren.lars_demo_content_update.components.RecordingIdentificationController.EarsType;
import com.nortaren.lars_demo_content_update.components.RefDbInstance;
import com.nortaren.lars_demo_content_update.components.SampleIdentifyListener;

import de.obvovex.StarksTestCase;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.starks.sync.SyncService;
import de.obvovex.stub.ContentRepository;
import de.obvovex.stub.FilmService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IdentificationHelperTest extends StarksTestCase {
    /**
     * Sample rate of all audio here; each millisecond is 16 samples, which cut and the silence
     * buffers rely on.
     */
    private static final int RATE = 16000;
    private static final String KEY = Settings.CONTENT_KEY;

    /** The microphone: hands out the parts one after another, then ends the recording. */
    private static class Feed implements ShadowAudioRecord.AudioRecordSource {
        /**
         * All parts joined in order. Each constructor pass grows the array by one part and copies
         * that part onto its tail.
         */
        short[] pcm = new short[0];
        int pos;
        /**
         * Volatile because the recorder thread sets it while waitFor polls it on the test thread.
         */
        volatile boolean done;

        Feed(short[]... parts) {
            for (short[] p : parts) {
                pcm = Arrays.copyOf(pcm, pcm.length + p.length);
                System.arraycopy(p, 0, pcm, pcm.length - p.length, p.length);
            }
        }

        @Override
        public synchronized int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            int n = Math.min(size, pcm.length - pos);
            System.arraycopy(pcm, pos, buf, offset, n);
            pos += n;
            done = n == 0;
            return done ? -1 : n;
        }
    }

    /**
     * Ignores every callback; it only satisfies IdentificationHelper's constructor.
     */
    private static class Listener implements SampleIdentifyListener {
        public void recorderInited(int sampleRate, int channels) {}
        public void recorderStarted() {}
        public void recorderStopped() {}
        public void recorderUpdate(short[] samples, int samplesRecordedCount) {}
        public void recorderRecorded(short[] samples, boolean recorderFinished) {}
        public void fingerPrintInited() {}
        public void recorderInitError() {}
        public void earsError(EarsType earsType, String errorMessage, Integer errorCode) {}
        public void earsResult(EarsType earsType, ArrayList<IdentifyResult> identifyResult, long searchDuration) {}
    }

    private static class Updates implements ContentUpdateListener {
        /**
         * The copy-on-write list and volatile fields let the test thread, polling through waitFor,
         * see what the callbacks record from any thread. Each progress call adds an entry such as
         * "2/3".
         */
        final List<String> progress = new CopyOnWriteArrayList<String>();
        volatile boolean finished;
        volatile String error;
        public void onContentUpdateProgress(int progress, int elementCount) { this.progress.add(progress + "/" + elementCount); }
        public void onContentUpdateFinished() { finished = true; }
        public void onContentUpdateError(String errorText) { error = errorText; }
    }

    @After
    public void micOff() {
        // Clears the microphone source so that no test reads audio left by an earlier one.
        ShadowAudioRecord.clearSource();
    }

    private static short[] cut(short[] pcm, int fromMs, int ms) {
        // Slices ms milliseconds from fromMs on. For example, from 30000 for 3600 gives indices
        // 480000 to 537600, which is 57600 samples, or two 1800 ms queries.
        return Arrays.copyOfRange(pcm, fromMs * RATE / 1000, (fromMs + ms) * RATE / 1000);
    }

    /** Film 1's fingerprint file as the app downloads it. */
    private String fingerprintOfFilm1() throws Exception {
        HttpClientHelper http = login();
        for (Film f : http.getAllFilms()) {
            if (f.getId().equals("1")) {
                return http.loadFP(f);
            }
        }
        throw new AssertionError("no film 1");
    }

    /** A stamp must be the film position t at the end of one of the film's queries (1800 ms each). */
    private static void assertFilmPosition(long stamp, int t, int filmQueries) {
        // k is how many 1800 ms queries after t the stamp falls. For example, stamp 33620 with t
        // 30000 gives 3620 / 1800, which rounds to k 2, and leaves 20 ms off, within the 40 ms
        // allowed. A k of 0, or one beyond the film's queries, fails.
        long k = Math.round((stamp - t) / 1800.0);
        assertTrue("stamp " + stamp, k >= 1 && k <= filmQueries && Math.abs(stamp - t - k * 1800) <= 40);
    }

    @Test
    public void syncServiceBroadcastsFilmPositionOnlyForTheFilmsSamples() throws Exception {
        EarsEngine.setLicensed(true);
        String path = fingerprintOfFilm1();
        final List<Long> stamps = new CopyOnWriteArrayList<Long>();
        // Registered before the service starts, so that no broadcast is missed. Only events
        // carrying a timestamp are kept.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(SyncService.SYNC_TIMESTAMP)) {
                    stamps.add(intent.getLongExtra(SyncService.SYNC_TIMESTAMP, -1));
                }
            }
        }, new IntentFilter(SyncService.SYNC_EVENT));
        SyncService service = Robolectric.setupService(SyncService.class);
        // The first command only loads film 1's fingerprint. awaitLoads then lets that load
        // finish, and the reference database must hold exactly that one entry.
        service.onStartCommand(new Intent().putExtra(SyncService.FINGERPRINT_PATH, path), 0, 1);
        awaitLoads();
        assertEquals(1, RefDbInstance.getRefdb().count());
        // 2 queries of film 1 from 30 s, 2 of another film, 1 of silence
        Feed mic = new Feed(cut(FilmService.audio("1"), 30000, 3600), cut(FilmService.audio("2"), 30000, 3600), new short[1800 * RATE / 1000]);
        ShadowAudioRecord.setSource(mic);
        service.onStartCommand(new Intent().putExtra(SyncService.SYNC_START, true), 0, 2);
        // Waits until the feed is used up and at least one stamp has arrived. The extra 1.5 s that
        // follows lets results for the last queries still come in before the stop.
        waitFor(() -> mic.done && !stamps.isEmpty());
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        service.onStartCommand(new Intent().putExtra(SyncService.SYNC_STOP, true), 0, 3);
        // Any stamp from film 2 or the silence would fail here, because each stamp must sit at one
        // of film 1's two query ends after 30 s.
        for (long stamp : stamps) {
            assertFilmPosition(stamp, 30000, 2);
        }
    }

    @Test
    public void syncServiceStopsRecordingWhenDestroyed() throws Exception {
        EarsEngine.setLicensed(true);
        final List<String> events = new CopyOnWriteArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter(SyncService.SYNC_EVENT));
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
                new Intent().putExtra(SyncService.FINGERPRINT_PATH, fingerprintOfFilm1())).create();
        service.startCommand(0, 1);
        awaitLoads();
        // a quiet room, heard in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    return -1;
                }
                return size;
            }
        });
        service.withIntent(new Intent().putExtra(SyncService.SYNC_START, true)).startCommand(0, 2);
        waitFor(() -> events.contains(SyncService.SYNC_START));
        // Destroying the service with no stop command must still end recording and broadcast the
        // stop event.
        service.destroy();
        waitFor(() -> events.contains(SyncService.SYNC_STOP));
    }

    /** Film 1's fingerprint loaded as the app does, then its samples from 60 s identified directly. */
    private List<String> identifyFilm1Directly(final List<IdentifyResult> results) throws Exception {
        // The helper is built only for its side effect of loading film 1's fingerprint; the object
        // itself is not kept.
        new IdentificationHelper(app, new Listener(), fingerprintOfFilm1());
        awaitLoads();
        final List<String> errors = new CopyOnWriteArrayList<String>();
        RecordingIdentificationController controller = new RecordingIdentificationController(
                RecordingIdentificationController.RecordingMode.continuous, Settings.QUERY_DURATION, Settings.RECORDING_DURATION);
        controller.setControllerEventsHandler(new RecordingIdentificationController.ControllerEvents() {
            @Override
            protected void earsError(EarsType earsType, String errorMessage, Integer errorCode) {
                errors.add(earsType + " " + errorMessage + " " + errorCode);
            }

            @Override
            protected void earsResult(EarsType earsType, ArrayList<IdentifyResult> identifyResult, long searchDuration) {
                // Results are added to the caller's list, and errors are returned, so each test
                // can check either one.
                results.addAll(identifyResult);
            }
        });
        controller.identifySamplesDirectly(cut(FilmService.audio("1"), 60000, 3600));
        return errors;
    }

    @Test
    public void samplesIdentifiedDirectlyWithoutLicence() throws Exception {
        try {
            // Both checks make sure the engine stays unlicensed: no licence asset exists, and
            // registering with an empty key is rejected.
            app.getAssets().open(Settings.LICENSE_FILE);
            fail("licence file shipped");
        } catch (java.io.IOException expected) {
        }
        try {
            License.register(app, "", Settings.USER_ID);
            fail("licence accepted");
        } catch (LicenseException expected) {
        }
        List<IdentifyResult> results = new CopyOnWriteArrayList<IdentifyResult>();
        List<String> errors = identifyFilm1Directly(results);
        // Exactly one error with this text and code -1 is expected, with no results at all.
        assertEquals(Arrays.asList("lars no ears licence: the engine is not licensed -1"), errors);
        assertTrue(results.isEmpty());
    }

    @Test
    public void samplesIdentifiedDirectlyGiveTheFilmPosition() throws Exception {
        EarsEngine.setLicensed(true);
        List<IdentifyResult> results = new CopyOnWriteArrayList<IdentifyResult>();
        assertTrue(identifyFilm1Directly(results).isEmpty());
        assertFalse(results.isEmpty());
        for (IdentifyResult r : results) {
            assertTrue(r.getConfidence() >= 50);
            // Each hit must be confident and fall at one of the two query ends after 60 s in film
            // 1.
            assertFilmPosition(r.getTimestamp(), 60000, 2);
        }
    }

    @Test
    public void stopEndsTheThreadsOfDirectIdentification() throws Exception {
        EarsEngine.setLicensed(true);
        // Threads alive before the run are excluded, so only threads this identification started
        // must end after stopRecorder.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RecordingIdentificationController controller = new RecordingIdentificationController(
                RecordingIdentificationController.RecordingMode.continuous, Settings.QUERY_DURATION, Settings.RECORDING_DURATION);
        controller.identifySamplesDirectly(cut(FilmService.audio("1"), 0, 3600));
        controller.stopRecorder();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().matches("ExtractorThread|SearchThread")));
    }

    @Test
    public void copiedFingerprintOutlivesItsSource() {
        Fingerprint fp = new Fingerprint("a", 1000);
        Fingerprint copy = new Fingerprint(fp);
        // The copy must keep its id after the source is destroyed.
        Fingerprint.destroy(fp);
        assertEquals("a", copy.id());
    }

    @Test
    public void fingerprintLoadClosesTheFile() throws Exception {
        EarsEngine.setLicensed(true);
        File f = new File(app.getFilesDir(), "silence.fpr");
        // One second of silence, 16000 samples, fingerprinted into the file that the helper then
        // loads.
        Files.write(f.toPath(), EarsEngine.fingerprintFile(new short[RATE], RATE, "silence"));
        new IdentificationHelper(app, new Listener(), f.getPath());
        awaitLoads();
        // Each entry under /proc/self/fd is an open descriptor of the process; none may still
        // resolve to the loaded file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(f.getCanonicalPath()));
        }
    }

    @Test
    public void workersStartingTogetherShareOneDatabase() throws Exception {
        EarsEngine.setLicensed(true);
        // Dropping the shared database first means the racing getRefdb calls must create it.
        RefDbInstance.destroyRefDb();
        Set<RefDb> dbs = ConcurrentHashMap.newKeySet();
        // The barrier releases all four workers together, so they call getRefdb at once. The set
        // counts distinct instances, and one instance means every worker got the same database.
        CyclicBarrier go = new CyclicBarrier(4);
        List<Thread> workers = new ArrayList<Thread>();
        for (int i = 0; i < 4; i++) {
            workers.add(new Thread(() -> {
                try {
                    go.await();
                    dbs.add(RefDbInstance.getRefdb());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
            workers.get(i).start();
        }
        for (Thread t : workers) {
            t.join();
        }
        assertEquals(1, dbs.size());
    }

    /** Waits for the fingerprint loads handed to the AsyncTasks' serial executor so far. */
    private static void awaitLoads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so this latch task runs
        // only after every load queued before it. The wait fails after 30 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private static Updates refresh(IdentificationHelper helper, String key) {
        Updates u = new Updates();
        helper.refreshContent(Settings.CONTENT_UPDATE_BASE_URL, key, u);
        // Returns once either the finished or the error callback has fired.
        waitFor(() -> u.finished || u.error != null);
        return u;
    }

    private boolean stored(String name) {
        // A null name counts as not stored.
        return name != null && new File(app.getFilesDir(), name).isFile();
    }

    @Test
    public void contentUpdateStoresListedItemsDropsUnlistedAndFeedsTheDatabase() throws Exception {
        EarsEngine.setLicensed(true);
        // An empty fingerprint path; this test only needs the helper for refreshContent.
        IdentificationHelper helper = new IdentificationHelper(app, new Listener(), "");
        Updates u = refresh(helper, KEY);
        assertNull(u.error);
        // One progress entry per listed item, counting up to the three items.
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), u.progress);
        MetaDataAdapter db = new MetaDataAdapter(app).open();
        // c2 is read here while it still exists, so its file names stay available to check their
        // deletion after the next update.
        AndroidMetadataEntry c2 = db.get("c2");
        assertEquals("Stadtrand", c2.getTitle());
        assertEquals("Klara Wind", c2.getArtistName());
        assertTrue(stored(c2.getFilename()) && stored(c2.getCoverImageLocalFilename()) && stored(c2.getCouponImageLocalFilename()));
        assertTrue(c2.getCouponImageRemoteUrl().endsWith("/c2-coupon.png"));
        assertEquals(3, db.getAll().size());
        db.close();

        // The key now lists only c1 and c3. The finally block restores all three whether or not
        // the refresh throws, so later tests see the full list.
        ContentRepository.setItems(KEY, "c1", "c3");
        try {
            u = refresh(helper, KEY);
        } finally {
            ContentRepository.setItems(KEY, "c1", "c2", "c3");
        }
        assertTrue(u.finished);
        db.open();
        assertNull(db.get("c2"));
        List<MediaItem> items = new ArrayList<MediaItem>(db.getAll());
        assertEquals(2, items.size());
        // Dropping c2 from the listing deletes its fingerprint, cover and coupon files. c1's files
        // stay.
        assertFalse(stored(c2.getFilename()) || stored(c2.getCoverImageLocalFilename()) || stored(c2.getCouponImageLocalFilename()));
        AndroidMetadataEntry c1 = db.get("c1");
        assertTrue(stored(c1.getFilename()) && stored(c1.getCoverImageLocalFilename()) && stored(c1.getCouponImageLocalFilename()));
        db.close();

        // An unknown key reports an error without finishing, and the stored entries stay at two.
        u = refresh(helper, "no-such-key");
        assertNotNull(u.error);
        assertFalse(u.finished);
        assertEquals(2, db.open().getAll().size());
        db.close();

        // The two remaining items are loaded into the reference database, and awaitLoads waits for
        // that load.
        new FingerprintDatabase(items, app).load();
        awaitLoads();
        assertEquals(2, RefDbInstance.getRefdb().count());
        Extractor x = new Extractor(RATE, 1);
        Fingerprint query = new Fingerprint("query", Settings.QUERY_DURATION);
        x.assign(query);
        // A query the length of one search, taken from c3 at 20 s, is pushed through the extractor
        // into the query fingerprint.
        x.push(cut(ContentRepository.audio(KEY, "c3"), 20000, Settings.QUERY_DURATION));
        List<IdentifyResult> found = new ArrayList<IdentifyResult>();
        // Asks for up to three hits; the best must be c3 with confidence of at least 50.
        RefDbInstance.getRefdb().search(query, 3, found);
        assertEquals("c3", found.get(0).getId());
        assertTrue(found.get(0).getConfidence() >= 50);
    }
}
