/*
 * Runs audio identification for syncing as a started, unbound service. Command intents carry
 * extras that set the fingerprint path, start or stop recording, and are handled in that order
 * within one intent, so start does nothing before a path has arrived. The service implements the
 * listener interface; recorder start and stop and the first identification match's timestamp go
 * out as local broadcasts under the SYNC_EVENT action. Recording is stopped when the helper is
 * replaced or the service is destroyed.
 */
package de.obvovex.starks.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.lars_demo_content_update.IdentificationHelper;
import com.nortaren.lars_demo_content_update.components.RecordingIdentificationController;
import com.nortaren.lars_demo_content_update.components.SampleIdentifyListener;

import java.util.ArrayList;

public class SyncService extends Service implements SampleIdentifyListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Null until an intent with a fingerprint path arrives; replaced on each new path.
     */
    IdentificationHelper iHelper;

    /**
     * SYNC_EVENT is the broadcast action; the other constants are extra keys used both in incoming
     * commands and in outgoing broadcasts.
     */
    public final static String SYNC_EVENT = "sync_event";
    public final static String SYNC_START = "start_sync";
    public final static String SYNC_STOP = "stop_sync";
    public final static String SYNC_TIMESTAMP = "found_match_sync";
    public final static String FINGERPRINT_PATH = "path_fingerprint";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SyncService", "Service created");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service may be restarted by the system with a null intent, and then nothing is
        // done.
        if (intent!=null){
            if (intent.hasExtra(FINGERPRINT_PATH)) {
                String fingerprintPath = intent.getStringExtra(FINGERPRINT_PATH);
                initIdentificationHelper(fingerprintPath);
            }

            // Only the key's presence counts, not its value; an intent with both start and stop
            // starts and then stops.
            if (intent.hasExtra(SYNC_START)) {
                startSync();
            }

            if (intent.hasExtra(SYNC_STOP)) {
                stopSync();
            }
        }
        return Service.START_STICKY;
    }

    /**
     * The event name becomes a boolean extra key, so receivers test hasExtra with SYNC_START or
     * SYNC_STOP.
     */
    private void sendEvent(String event){
        Log.d(TAG, "Sending event: " + event);
        Intent intent = new Intent(SYNC_EVENT);
        // add data
        intent.putExtra(event,true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendTimeStamp(Long timestamp){
        Log.d(TAG, "Sending TimeStamp: " + timestamp);
        Intent intent = new Intent(SYNC_EVENT);
        // add data
        intent.putExtra(SYNC_TIMESTAMP,timestamp);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void initIdentificationHelper(String fpath){
        Log.d(TAG, "SyncService init with fingerprint " + fpath);
        // Stops the old recorder first so it does not keep running after the helper is replaced.
        if (iHelper != null && iHelper.isRecording()) iHelper.stopRecording();

        iHelper = new IdentificationHelper(this, this, fpath);
    }

    /**
     * Without a helper the start request is dropped.
     */
    private void startSync(){
        if (iHelper != null) iHelper.startRecording();
    }

    private void stopSync(){
        if (iHelper != null) iHelper.stopRecording();
    }

    @Override
    public void onDestroy() {
        // The recorder belongs to the service and must not outlive it.
        if (iHelper != null && iHelper.isRecording()) iHelper.stopRecording();
        super.onDestroy();
    }


    @Override
    public void recorderInited(int sampleRate, int channels) { }

    /**
     * Recorder state changes are broadcast with the same keys used to request them.
     */
    @Override
    public void recorderStarted() { sendEvent(SYNC_START); }

    @Override
    public void recorderStopped() { sendEvent(SYNC_STOP); }

    @Override
    public void recorderUpdate(short[] samples, int samplesRecordedCount) { }

    @Override
    public void recorderRecorded(short[] samples, boolean recorderFinished) { }

    @Override
    public void recorderInitError() { }

    @Override
    public void fingerPrintInited() {
        Log.d(TAG, "Finger Print Inited");
    }

    @Override
    public void earsError(RecordingIdentificationController.EarsType earsType, String errorMessage, Integer errorCode) { Log.d(TAG, errorMessage); }

    @Override
    public void earsResult(RecordingIdentificationController.EarsType earsType, ArrayList<IdentifyResult> identifyResult, long searchDuration) {
        // Only the first result is used; its timestamp is broadcast to the listeners.
        IdentifyResult item = identifyResult.get(0);

        Log.d(TAG, "Match found! Time Stamp: " + item.getTimestamp());
        sendTimeStamp(item.getTimestamp());
    }
}
