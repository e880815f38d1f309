/*
 * Settings menu overlay. Each row in the inflated layout opens a sub-page through the main
 * activity, and the logout row runs the logout service off the UI thread. The page rows pass one
 * of SettingsPageFragment's type constants, and that fragment uses the constant to choose which
 * HTML asset it loads.
 */
package de.obvovex.starks.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.starks.R;
import de.obvovex.starks.ui.LoginActivity;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.utils.LogoutService;

public class SettingsFragment extends OverLayFragment {
    TextView helpTv;
    TextView instructionTv;
    TextView logoutTv;
    TextView socialTv;
    TextView impressumTv;

    public SettingsFragment() {
        super("", MainActivity.ActionBarState.Type.SETTINGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // The activity field is set in OverLayFragment.onAttach, which runs before onCreateView,
        // so these listeners can use it when a row is clicked.
        v.findViewById(R.id.setting_instruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSettingsPageFragment(SettingsPageFragment.INSTRUCTION);
            }
        });
        v.findViewById(R.id.setting_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSettingsPageFragment(SettingsPageFragment.HELP);
            }
        });
        v.findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout call runs in doInBackground of an AsyncTask, which keeps it off the
                // UI thread. The task is wrapped in an anonymous PlatformDependentTask subclass
                // and handed to that class's launcher.
                PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask
                        (new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                // The service gets the activity, the LoginActivity class, the
                                // STARKS app type and an empty string. No onPostExecute reads the
                                // task's result.
                                LogoutService.logout(activity, LoginActivity.class, DebeseApp.Type.STARKS,
                                        "");
                                return null;
                            }
                        }) {});
            }
        });
        v.findViewById(R.id.setting_social_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Social settings use their own activity method instead of a page type, because
                // that screen is a checkbox and not an HTML page.
                activity.showSettingsSocialFragment();
            }
        });

        v.findViewById(R.id.setting_kontakt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In SettingsPageFragment, KONTAKT is the type that loads Contact.html, IMPRESSUM
                // loads Imprint.html and TERMS_CONDS loads TermsConditions.html.
                activity.showSettingsPageFragment(SettingsPageFragment.KONTAKT);
            }
        });
        v.findViewById(R.id.setting_impressum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSettingsPageFragment(SettingsPageFragment.IMPRESSUM);
            }
        });
        v.findViewById(R.id.setting_terms_conds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showSettingsPageFragment(SettingsPageFragment.TERMS_CONDS);
            }
        });
        return v;
    }

}
