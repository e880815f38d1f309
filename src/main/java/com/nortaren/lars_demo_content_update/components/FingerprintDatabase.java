/*
 * Reads each listed fingerprint file into memory on a background thread, parses it into a
 * fingerprint, and adds it to the reference database, which is destroyed and fetched again before
 * the loop. Calling load starts the task, and subclasses hook completion through onPostExecute. A
 * file that fails to read or parse is logged and skipped, so the remaining files still load.
 */
package com.nortaren.lars_demo_content_update.components;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.xtr.Fingerprint;
import com.nortaren.ears.xtr.Signature;
import com.nortaren.lars_content.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Loads fingerprint files into the reference database in the background
 */
public class FingerprintDatabase extends AsyncTask<Void, Bundle, Void> {
	private static final String TAG = FingerprintDatabase.class.getName();
	private List<MediaItem> metadata = null;
	private Context context = null;
	
	public FingerprintDatabase(List<MediaItem> metadata,Context c) {
		this.metadata = metadata;
		this.context = c;
	}
	/**
	 * Initializes RefDB with XTR fingerprints
	 */
	public void load() {
		execute();
	}
	
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
	};

	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Bundle... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... arg) {
		long start_load_fp_time = System.currentTimeMillis();

		int total_entries = metadata.size();
		Log.i(TAG, "loading "+total_entries+" fingerprints");
		RefDb refdb = null;
		try {
			// A licence failure when getting the database ends the task before any file is read.
			RefDbInstance.destroyRefDb();
			refdb = RefDbInstance.getRefdb();
		} catch (LicenseException e) {
			return null;
		}
		for (MediaItem entry : metadata) {
			try {
				InputStream is = null;
				switch (entry.getOrigin()) {
					case local:
						String path = entry.getFingerprintLocalFilename();
						is = new FileInputStream(new File(path));
						break;
					case remote:
						is = context.openFileInput(entry.getFingerprintLocalFilename());
						break;
		
					default:
						break;
				}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
				int nRead;
				byte[] data = new byte[16384];
	
				try {
					while ((nRead = is.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}
				} finally {
					is.close();
				}
				
				buffer.flush();
			    // The bytes are copied into a direct buffer of exactly the file size, because the
			    // Signature constructor takes a ByteBuffer.
			    ByteBuffer buf = ByteBuffer.allocateDirect(buffer.size());
			    buf.put(buffer.toByteArray());
			    Signature sig = new Signature(buf);
			    Fingerprint fp = sig.getFingerprint();
			    
			    // An entry with no id gets one derived from the fingerprint content; otherwise the
			    // fingerprint takes the entry's id.
			    if (entry.getId() == null || entry.getId().length() == 0) {
			    	entry.setId(fp.idFromContent());
				} else {
					fp.id(entry.getId());
				}
			    refdb.add(fp, RefDb.EarsAddMode.EARS_REPLACE);
			} catch (IOException e) {
				Log.e(TAG, "Could not load finger print file: "
						+ entry.getFingerprintLocalFilename(), e);
			} catch (LicenseException e) {
				Log.e(TAG, "License error: "
						+ e.getMessage());
			} catch (RuntimeException e){
				Log.e(TAG, "Unexpected runtime error: "
						+ e.getMessage());				
			}
				
		} // for
		// Logs the database count after the loop, together with the elapsed load time in
		// milliseconds.
		Log.i(TAG, refdb.count()+" fingerprints total time: "+(System.currentTimeMillis()-start_load_fp_time)+" ms");
		return null;
	}
}
