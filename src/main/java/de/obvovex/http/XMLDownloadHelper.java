/*
 * Runs one licence download as an AsyncTask. doInBackground reads the whole body of the first URL
 * into memory and parses it as XML, and only then writes the file and the preferences. It returns
 * true only when all of that succeeds. isRunning is set in onPreExecute and cleared when
 * doInBackground ends, whatever the outcome.
 */
package de.obvovex.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.nortaren.lars_demo_content_update.Settings;

import de.obvovex.DebeseApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Downloads the licence XML. On success the body is stored as the licence file and its component
 * ids go to the "License_Config" preferences, where IdentificationHelper reads them; any other
 * answer is logged and nothing is stored.
 */
public class XMLDownloadHelper extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = XMLDownloadHelper.class.getSimpleName();
    private static final String[] COMPONENT_IDS = {"xtr_id", "refdb_id", "predator_id"};

    /**
     * Public and volatile so that other threads can poll it.
     */
    public volatile boolean isRunning;
    private Context context;
    private DebeseApp.Type appType;

    public XMLDownloadHelper(Context context, DebeseApp.Type appType) {
        this.context = context;
        this.appType = appType;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only the first URL is used.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, appType + " licence download refused: HTTP " + conn.getResponseCode());
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream is = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            is.close();
            byte[] licence = body.toByteArray();
            // Parsing comes before writing, so a body that is not XML throws and leaves the
            // previous licence file and ids as they were.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(licence));

            // MODE_PRIVATE replaces any earlier licence file.
            OutputStream os = context.openFileOutput(Settings.LICENSE_FILE, Context.MODE_PRIVATE);
            os.write(licence);
            os.close();
            SharedPreferences.Editor editor = context.getSharedPreferences("License_Config", Context.MODE_PRIVATE).edit();
            // Takes the trimmed text of the first element of each tag; a tag missing from the
            // licence leaves its previous preference value in place.
            for (String id : COMPONENT_IDS) {
                NodeList nodes = doc.getElementsByTagName(id);
                if (nodes.getLength() > 0) {
                    editor.putString(id, nodes.item(0).getTextContent().trim());
                }
            }
            // commit writes synchronously, here on the background thread.
            editor.commit();
            return true;
        } catch (Exception e) {
            Log.e(TAG, appType + " licence download failed", e);
            return false;
        } finally {
            isRunning = false;
        }
    }
}
