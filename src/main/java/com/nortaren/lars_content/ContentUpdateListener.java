package com.nortaren.lars_content;

/**
 * Told about the progress of a content update; called on the update's background thread.
 */
public interface ContentUpdateListener {
	/** progress items of elementCount are stored */
	void onContentUpdateProgress(int progress, int elementCount);
	/**
	 * Called after the database is closed, and never after onContentUpdateError.
	 */
	void onContentUpdateFinished();
	/**
	 * Receives the exception message, or its toString when there is none.
	 */
	void onContentUpdateError(String errorText);
}
