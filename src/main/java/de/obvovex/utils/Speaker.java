package de.obvovex.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks short texts (the download progress) through the text-to-speech engine, made on first
 * use; the first text is spoken once the engine is ready.
 */
public class Speaker {
	private static TextToSpeech tts;
	private static boolean ready;

	public static void speak(Context context, final String text) {
		if (tts == null) {
			// Texts passed before the engine is ready are dropped, except the first, which onInit
			// speaks.
			tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// If init fails, ready stays false and every later text is dropped; tts is
					// never made again.
					ready = (status == TextToSpeech.SUCCESS);
					if (ready) {
						tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
					}
				}
			});
		} else if (ready) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
		}
	}
}
