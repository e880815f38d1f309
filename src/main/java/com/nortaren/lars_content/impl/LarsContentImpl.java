/*
 * refreshContent builds the list URL from the current fields and runs the whole update on a new
 * thread. That thread downloads and parses the list first and opens the database only then, so a
 * failed download leaves the stored items untouched. update then stores each listed item and
 * deletes the rest. Any exception ends the run with one error call and no finished call. Images
 * are shared by URL and deleted only when no stored item uses them.
 */
package com.nortaren.lars_content.impl;

import android.content.Context;

import com.nortaren.lars_content.ContentUpdateListener;
import com.nortaren.lars_content.LarsContent;
import com.nortaren.lars_content.impl.metadata.AndroidMetadataEntry;
import com.nortaren.lars_content.impl.metadata.database.MetaDataAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Updates the stored media items from the repository's list <base>/<contentKey>/items.json on a
 * background thread: downloads fingerprint, cover and coupon of each item into app-private files,
 * stores the items and removes those no longer listed, with their files and unused images.
 */
class LarsContentImpl implements LarsContent {
	private String baseURL;
	private String contentKey;

	@Override
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	@Override
	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	@Override
	public void refreshContent(final Context context, final ContentUpdateListener listener) {
		final String url = baseURL + "/" + contentKey + "/items.json";
		new Thread(new Runnable() {
			@Override
			public void run() {
				MetaDataAdapter db = new MetaDataAdapter(context);
				try {
					// getJSONArray throws if the list has no items array.
					JSONArray items = new JSONObject(new String(download(url), "UTF-8")).getJSONArray("items");
					db.open();
					try {
						update(context, db, items, listener);
					} finally {
						db.close();
					}
					listener.onContentUpdateFinished();
				} catch (Exception e) {
					// Some exceptions carry no message, so the exception's text is used instead.
					listener.onContentUpdateError(e.getMessage() != null ? e.getMessage() : e.toString());
				}
			}
		}, "LarsContent").start();
	}

	private void update(Context context, MetaDataAdapter db, JSONArray items, ContentUpdateListener listener)
			throws Exception {
		String[] ids = new String[items.length()];
		for (int i = 0; i < items.length(); i++) {
			// A missing id or fingerprint throws and stops the update, leaving the items stored so
			// far in place.
			JSONObject item = items.getJSONObject(i);
			AndroidMetadataEntry e = new AndroidMetadataEntry();
			e.setId(item.getString("id"));
			ids[i] = e.getId();
			// optString yields an empty string for a missing field, which image turns into -1.
			e.setTitle(item.optString("title"));
			e.setArtistName(item.optString("artist"));
			e.setShoplink(item.optString("shoplink"));
			e.setFingerprintRemoteUrl(item.getString("fingerprint"));
			e.setFilename(save(context, e.getFingerprintRemoteUrl()));
			e.setDefaultCoverId(image(context, db, item.optString("cover")));
			e.couponId = image(context, db, item.optString("coupon"));
			db.replace(e);
			listener.onContentUpdateProgress(i + 1, items.length());
		}
		// Runs after every listed item is stored. Entries are deleted before their images, so they
		// no longer count toward the usage check.
		for (AndroidMetadataEntry e : db.getDepreciatedEntries(ids)) {
			db.delete(e.getId());
			context.deleteFile(e.getFilename());
			removeImage(context, db, e.getDefaultCoverId(), e.getCoverImageLocalFilename());
			removeImage(context, db, e.getDefaultCouponId(), e.getCouponImageLocalFilename());
		}
	}

	/** @return the id of the image at url, downloaded if not known yet; -1 for no url */
	private long image(Context context, MetaDataAdapter db, String url) throws IOException {
		if (url.length() == 0) {
			return -1;
		}
		long id = db.getImageId(url);
		// A known URL reuses its image id without downloading again.
		return id >= 0 ? id : db.insertImage(save(context, url), url);
	}

	private void removeImage(Context context, MetaDataAdapter db, long id, String localFile) {
		if (id >= 0 && db.getImageUsage(id) == 0) {
			db.deleteImage(id);
			context.deleteFile(localFile);
		}
	}

	/** Downloads url into an app-private file named after its last path segment. */
	private String save(Context context, String url) throws IOException {
		String path = new URL(url).getPath();
		// e.g. a URL path /fp/song.fp gives the file content_song.fp.
		String name = "content_" + path.substring(path.lastIndexOf('/') + 1);
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(download(url));
		} finally {
			out.close();
		}
		return name;
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException naming the status and the URL.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[16384];
			int n;
			while ((n = in.read(data)) != -1) {
				buffer.write(data, 0, n);
			}
			in.close();
			return buffer.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
