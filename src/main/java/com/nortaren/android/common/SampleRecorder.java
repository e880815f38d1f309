package com.nortaren.android.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records mono 16 bit PCM from the microphone on its own thread and hands it on in blocks of
 * blockMs, until timeoutMs of audio are recorded or cancel() is called.
 */
public class SampleRecorder implements Runnable {
	public static final int SAMPLE_RATE = 16000;

	public interface Listener {
		void onRecorderInit(SampleRecorder source, int sampleRate, int channels);
		/** after each read; samples holds samplesRecordedCount new samples from index 0 */
		void onRecorderUpdate(SampleRecorder source, short[] samples, int samplesRecordedCount);
		void onRecorded(SampleRecorder source, short[] samples);
		/** the last block, recorded at the timeout */
		void onRecorderFinished(SampleRecorder source, short[] samples);
		void onRecorderInitError(SampleRecorder source);
	}

	private final int blockSamples;
	private final long totalSamples;
	private final Listener listener;
	private volatile boolean cancelled = false;

	/**
	 * @param blockMs length of the blocks handed on, in ms
	 * @param timeoutMs length of the whole recording, in ms
	 * @param unused not used (callers pass 0)
	 */
	public SampleRecorder(int blockMs, int timeoutMs, int unused, Listener listener) {
		// For example, 500 ms gives 8000 samples per block at 16000 Hz.
		this.blockSamples = (int) ((long) blockMs * SAMPLE_RATE / 1000);
		this.totalSamples = (long) timeoutMs * SAMPLE_RATE / 1000;
		this.listener = listener;
	}

	public void start() {
		new Thread(this, "SampleRecorder").start();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBuffer, blockSamples * 2));
		// On failure the record is released and only onRecorderInitError is called, never
		// onRecorderInit.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			listener.onRecorderInitError(this);
			return;
		}
		listener.onRecorderInit(this, SAMPLE_RATE, 1);
		record.startRecording();
		short[] buffer = new short[blockSamples];
		long recorded = 0;
		try {
			while (!cancelled && recorded < totalSamples) {
				// The last block is shorter when the timeout is not a multiple of the block. For
				// example, 1200 ms with 500 ms blocks gives 8000, 8000 and 3200 samples.
				short[] block = new short[(int) Math.min(blockSamples, totalSamples - recorded)];
				int filled = 0;
				while (!cancelled && filled < block.length) {
					// The read never asks for more than the block still needs. The buffer is
					// reused, so onRecorderUpdate listeners must copy what they keep.
					int n = record.read(buffer, 0, block.length - filled);
					// A read error ends the recording with no further callback; finally still
					// stops and releases.
					if (n < 0) {
						return;
					}
					listener.onRecorderUpdate(this, buffer, n);
					System.arraycopy(buffer, 0, block, filled, n);
					filled += n;
				}
				// A block cut short by cancel is dropped and never handed on.
				if (cancelled) {
					return;
				}
				recorded += block.length;
				// Every block but the last goes to onRecorded; the block that reaches the timeout
				// goes to onRecorderFinished.
				if (recorded < totalSamples) {
					listener.onRecorded(this, block);
				} else {
					listener.onRecorderFinished(this, block);
				}
			}
		} finally {
			record.stop();
			record.release();
		}
	}
}
