package de.obvovex.starks.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import de.obvovex.starks.R;

import java.util.Locale;

/**
 * Terms and conditions Activity
 */
public class TermsActivity extends Activity {

	// Views
	private WebView termsView;
	private RelativeLayout okLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terms_layout_activity);

		loadResources();
		loadDataInWebView();
		setListener();
	}

	/**
	 * Load resources
	 */
	private void loadResources() {
		// Load terms and conditions webview and 'Ok' button layout
		termsView = (WebView) findViewById(R.id.terms_webview_id);
		okLayout = (RelativeLayout) findViewById(R.id.terms_layout_button_id);
	}

	/**
	 * Load terms and conditions html on the webview
	 */
	private void loadDataInWebView() {
		// Only French and English have their own terms page; every other device language, German
		// included, gets the "de" asset folder.
		String language = Locale.getDefault().getLanguage();
		if (!language.equals("fr") && !language.equals("en")) {
			language = "de";
		}
		WebSettings webSettings = termsView.getSettings();
		// JavaScript is turned on for the bundled terms page loaded from the app's assets.
		webSettings.setJavaScriptEnabled(true);
		termsView.loadUrl("file:///android_asset/" + language
				+ "/TermsConditions.html");
	}

	/**
	 * Set click listener on the 'Ok' button
	 */
	private void setListener() {
		okLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
