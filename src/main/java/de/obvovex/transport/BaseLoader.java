/*
 * Base for the loaders: it holds the context, result listener and app type that subclasses use. It
 * also shows a loading dialog, created on the first showDialog call and reused after that. Both
 * load methods do nothing until a subclass overrides them.
 */
package de.obvovex.transport;

import android.app.ProgressDialog;
import android.content.Context;

import com.debese.appbase.R;

import de.obvovex.DebeseApp;
import de.obvovex.model.Film;
import de.obvovex.utils.Utils;

public class BaseLoader {
	protected Context context;
	protected TransportListener transportListener;
	protected DebeseApp.Type appType;
	private ProgressDialog progressDialog;
	
	/**
	 * When false, showDialog and hideDialog do nothing.
	 */
	private boolean bShowProgress = true;

	public BaseLoader(Context context, TransportListener transportListener) {
		this.context = context;
		this.transportListener = transportListener;
	}
	
	protected void load() {
	}

	protected void showDialog() {
		if (bShowProgress) {
			if (progressDialog == null) {
				progressDialog = Utils.createProgressDialog(context, context.getResources().getString(R.string.dialog_loading));
			}
			progressDialog.show();
		}
	}	
	
	public void hideDialog() {
		if (bShowProgress) {
			progressDialog.dismiss();
		}
	}

	public void load(Film film, FileLoadProgressListener loadListener) {
		
	}
}
