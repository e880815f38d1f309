package de.obvovex.starks.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obvovex.starks.R;

/**
 * Popup that lets the user pick Mr. or Mrs. and returns the choice to the caller in the same
 * "SALUTATION" extra it may have been started with.
 */
public class SalutationPopupActivity extends Activity {

	private static final String SALUTATION_EXTRAS = "SALUTATION";

	// Views
	private RelativeLayout mrLayout, mrsLayout;
	private RadioButton mrRadio, mrsRadio;
	private TextView mrText, mrsText, cancelText, okText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_salutation);

		// Load resources
		loadResources();

		// Set actual salutation option
		setActualOption();

		// Set listeners to views
		setListeners();
	}

	/**
	 * Load resources
	 */
	private void loadResources() {
		// Load views
		mrLayout = (RelativeLayout) findViewById(R.id.select_salutation_mr_layout);
		mrRadio = (RadioButton) findViewById(R.id.select_salutation_mr_radio);
		mrText = (TextView) findViewById(R.id.select_salutation_mr_text);
		mrsLayout = (RelativeLayout) findViewById(R.id.select_salutation_mrs_layout);
		mrsRadio = (RadioButton) findViewById(R.id.select_salutation_mrs_radio);
		mrsText = (TextView) findViewById(R.id.select_salutation_mrs_text);
		cancelText = (TextView) findViewById(R.id.select_salutation_cancel_text);
		okText = (TextView) findViewById(R.id.select_salutation_ok_text);
	}

	/**
	 * Set actual salutation option
	 */
	private void setActualOption() {
		// Preselects the radio matching the passed salutation; an absent, null or unknown value
		// leaves both radios unchecked.
		if (getIntent() != null) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				if (extras.containsKey(SALUTATION_EXTRAS)) {

					String value = extras.getString(SALUTATION_EXTRAS);
					if (value != null) {

						if (value.equals(getResources().getString(R.string.register_salutation_mr))) {
							// Select Mr. option
							optionMrListener();
						} else if (value.equals(getResources().getString(R.string.register_salutation_mrs))) {
							// Select Mrs. option
							optionMrsListener();
						}
					}
				}
			}
		}
	}

	/**
	 * Set listeners
	 */
	private void setListeners() {
		// Mr. option (on click)
		mrLayout.setOnClickListener(new OnClickListener() {
			// Tapping the row and tapping the radio itself both route through the same method, so
			// the two radios stay mutually exclusive without a RadioGroup.
			public void onClick(View v) {
				optionMrListener();
			}
		});
		
		// Mrs. option (on click)
		mrsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				optionMrsListener();
			}
		});
		
		// Mr. option (on radio button click)
		mrRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				optionMrListener();
			}
		});
		
		// Mrs. option (on radio button click)
		mrsRadio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				optionMrsListener();
			}
		});
		
		// Ok button (on click)
		okText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With neither radio checked, Ok still returns the Mrs. string, because anything
				// other than Mr. falls to the else branch.
				if (mrRadio.isChecked()) {
					// Set Mr. option data in intent
					getIntent().putExtra(SALUTATION_EXTRAS, getResources().getString(R.string.register_salutation_mr));
				} else {
					// Set Mrs. option data in intent
					getIntent().putExtra(SALUTATION_EXTRAS, getResources().getString(R.string.register_salutation_mrs));
				}
				
				// Set result in intent
				setResult(RESULT_OK, getIntent());
				
				// Finish activity
				finish();
			}
		});
		
		// Cancel button (on click)
		cancelText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel sets no result, so the caller receives RESULT_CANCELED and keeps its
				// previous value.
				finish();
			}
		});
	}
	
	/**
	 * Mr. option listener
	 */
	private void optionMrListener() {
		// Both radios are set explicitly because they are not grouped; checking one does not clear
		// the other.
		mrRadio.setChecked(true);
		mrsRadio.setChecked(false);
	}
	
	/**
	 * Mrs. option listener
	 */
	private void optionMrsListener() {
		mrRadio.setChecked(false);
		mrsRadio.setChecked(true);
	}
}
