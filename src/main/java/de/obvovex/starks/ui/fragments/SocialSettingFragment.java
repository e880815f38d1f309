/*
 * Lets the user switch FB posting on or off. The checkbox starts from the value StarksApp has
 * stored, and every change is written straight back, with no separate save step.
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

public class SocialSettingFragment extends OverLayFragment {

    private CheckBox settingCheckBox;

    public SocialSettingFragment(String backButtonTitle) {
        super(backButtonTitle, MainActivity.ActionBarState.Type.SETTINGS_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_social_setting, container, false);
        ((TextView) v.findViewById(R.id.fb_setting_desc)).setText(
                getString(R.string.important_note_setting_desc).replace("%s", getString(R.string.app_name)));
        settingCheckBox = (CheckBox) v.findViewById(R.id.fb_setting_checkbox);
        // The stored value is set before the listener is attached, so loading it does not write it
        // straight back.
        settingCheckBox.setChecked(StarksApp.isFBPostEnabled(getActivity()));
        settingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                StarksApp.setFBPostEnabled(getActivity(),isChecked);
            }
        });
        return v;
    }

}
