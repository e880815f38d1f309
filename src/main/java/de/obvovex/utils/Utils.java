/*
 * Static helpers: reading a stream into a UTF-8 string, copying a stream to a file with percent
 * progress, showing toasts on the main thread, building an indeterminate progress dialog that
 * cannot be cancelled, creating directories and checking for a connected network. Both stream
 * methods close what they read in finally blocks, even when reading fails.
 */
package de.obvovex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.obvovex.transport.FileLoadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Small helpers shared by the app: streams, files, toasts, dialogs and the network state.
 */
public class Utils {
	private static final int BUFFER_SIZE = 8192;

	public static String convertStreamToString(InputStream is) throws IOException {
		// Decodes as UTF-8 whatever the device's default charset is.
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];
		int len;
		try {
			while ((len = reader.read(buffer)) != -1) {
				// Only len chars are appended, because the last read may fill the buffer only
				// partly.
				sb.append(buffer, 0, len);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Writes the stream to dir/name and returns the file. With a listener, progress goes to it in
	 * percent of its total size, once per change.
	 */
	public static File writeToFile(InputStream is, String dir, String name, FileLoadProgressListener listener) throws IOException {
		// The directory is made first, because FileOutputStream cannot create a file whose parent
		// directory is missing.
		createDirIfNotExist(dir);
		File file = new File(dir, name);
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long written = 0;
			int lastPercent = -1;
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				written += len;
				// A total of zero or less is treated as unknown, and no progress is reported.
				if (listener != null && listener.getTotalSize() > 0) {
					// Uses long arithmetic, so written * 100 does not overflow; for example, 8192
					// of 16384 bytes gives 50, and min caps the result at 100 if more bytes arrive
					// than the stated total.
					int percent = (int) Math.min(100, written * 100 / listener.getTotalSize());
					// Reports only when the value changes, so many reads within the same percent
					// cause a single callback.
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgressUpdate(percent);
					}
				}
			}
		} finally {
			os.close();
			// The input stream is closed here as well, so the caller must not read from it
			// afterwards.
			is.close();
		}
		return file;
	}

	/**
	 * Shows the toast on the main thread, so it may be called from any thread.
	 */
	public static void showToast(final String message, final Context context) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		};
		// On the main thread the toast shows at once; on any other thread it is posted to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public static void createDirIfNotExist(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return info != null && info.isConnected();
	}
}
