package com.nortaren.lars_content;

import android.content.Context;

/**
 * Brings the local media items in line with a content repository.
 */
public interface LarsContent {
	/**
	 * Give it without a trailing slash, since one is inserted before the content key.
	 */
	void setBaseURL(String baseURL);
	void setContentKey(String contentKey);
	/** starts the update in the background and reports to listener */
	void refreshContent(Context context, ContentUpdateListener listener);
}
