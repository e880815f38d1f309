/*
 * Abstract callbacks for one film file download. The object holds the film name, the expected size
 * and the views that subclasses update. The setters let another screen point a running download at
 * its own views.
 */
package de.obvovex.transport;

import android.app.ProgressDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class FileLoadProgressListener {
	
	protected ProgressBar progressBar;
	protected TextView progressText;
	protected ProgressDialog progressDialog;
	protected String filmName;
	/**
	 * Taken from the film's audio or subtitle file info by FilesLoader.loadFilmFiles.
	 */
	protected int totalSize;
	
	public FileLoadProgressListener(ProgressBar pb, TextView pt, String filmName, int totalSize, ProgressDialog progressDialog) {
		this.progressBar = pb;
		this.progressDialog = progressDialog;
		this.progressText = pt;
		this.filmName = filmName;
		this.totalSize = totalSize;
	}
	
	public int getTotalSize()
	{
		return totalSize;
	}
	
	public String getFilmName()
	{
		return filmName;
	}
	
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

	public void setProgressBar(ProgressBar pb) {
		this.progressBar = pb;		
	}
	
	public TextView getProgressText() {
		return this.progressText;
	}
	
	public void setProgressText(TextView pt) {
		this.progressText = pt;		
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	/**
	 * The dialog that FilesLoader builds has a maximum of 100, so the value is read as 0 to 100.
	 */
	public abstract void onProgressUpdate(int percentage);
	public abstract void onStarted();
	public abstract void onComplete();
	public abstract void onFailed(String errorMessage);
}
