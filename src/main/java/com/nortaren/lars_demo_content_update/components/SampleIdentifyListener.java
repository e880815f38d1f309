/*
 * Declares callbacks for the recorder lifecycle, captured audio blocks, fingerprint setup, errors
 * and identification results; the recorder and EARS callbacks match the signatures in
 * RecordingIdentificationController.ControllerEvents.
 */
package com.nortaren.lars_demo_content_update.components;

import com.nortaren.ears.common.IdentifyResult;

import java.util.ArrayList;

public interface SampleIdentifyListener {

	void recorderInited(int sampleRate, int channels);
	void recorderStarted();
	void recorderStopped();

	void recorderUpdate(short[] samples, int samplesRecordedCount);
	void recorderRecorded(short[] samples, boolean recorderFinished);
	void fingerPrintInited();

	void recorderInitError();

	void earsError(RecordingIdentificationController.EarsType earsType, String errorMessage, Integer errorCode);

	void earsResult(RecordingIdentificationController.EarsType earsType, ArrayList<IdentifyResult> identifyResult, long searchDuration);

}
