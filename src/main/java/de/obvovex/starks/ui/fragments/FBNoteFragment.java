/*
 * Shows a note page whose text has the app name put in place of "%s", with a checkbox bound to the
 * FB-post setting kept by StarksApp. Each toggle of the box writes the setting at once, with no
 * separate save step. The OK button removes this page from the back stack and then records through
 * StarksApp that the note has been seen.
 */
package de.obvovex.starks.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.obvovex.starks.R;
import de.obvovex.starks.StarksApp;
import de.obvovex.starks.ui.MainActivity;

public class FBNoteFragment extends OverLayFragment {
	
	TextView  settingDescTv;
	CheckBox settingCheckBox;
	TextView settingButtinOk;
	
	 public FBNoteFragment(String backButtonTitle, MainActivity.ActionBarState.Type type) {
	        super(backButtonTitle, type);
	    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_fb_note, container, false);
		settingDescTv = (TextView) view.findViewById(R.id.fb_setting_desc);
		// This is plain text replacement, not formatting, so every literal "%s" in the string
		// becomes the app name.
		settingDescTv.setText(getString(R.string.important_note_setting_desc).replace("%s", getString(R.string.app_name)));
		settingCheckBox = (CheckBox) view.findViewById(R.id.fb_setting_checkbox);
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write the setting back.
		settingCheckBox.setChecked(StarksApp.isFBPostEnabled(getActivity()));
		settingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StarksApp.setFBPostEnabled(getActivity(), isChecked);
				
			}
		});
		settingButtinOk = (TextView) view.findViewById(R.id.fb_settings_button_ok);
		settingButtinOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops this page synchronously, and only then marks the note as seen.
				activity.getSupportFragmentManager().popBackStackImmediate();
				StarksApp.setFBNoteSeen(activity, true);
				
			}
		});
		return view;
	}
}
