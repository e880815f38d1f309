package de.obvovex.transport;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Image downloader that sends the header map given as extraForDownloader (PictureLoader's
 * Authorization header) with each network request, redirects included.
 */
public class CustomImageDownaloder extends BaseImageDownloader {

	public CustomImageDownaloder(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		// Only a Map extra adds headers; a null or other extra leaves the request as the base
		// class built it. Keys and values become text through String.valueOf.
		if (extra instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
				conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		return conn;
	}
}
