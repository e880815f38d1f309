/*
 * Callbacks that loaders use to deliver a film list, a download's success, or a failure's
 * exception.
 */
package de.obvovex.transport;

import de.obvovex.model.Film;

import java.util.ArrayList;

public interface TransportListener {
	public void onComplete(ArrayList<Film> filsm);
	public void onComplete(boolean completed);
	public void onFailed (Exception e);
}
