/*
 * Shows a full-screen alert with a custom action bar and a cancel area. Tapping cancel returns
 * RESULT_OK with the launching intent and closes the screen, so the caller learns through
 * onActivityResult that the alert was dismissed.
 */
package de.obvovex.starks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import de.obvovex.BaseActivity;
import de.obvovex.starks.R;

public class RootedPopupActivity extends BaseActivity {

    private ActionBar actionBar;
    private RelativeLayout cancelLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_alert_starks);
        setupActionBar();
        cancelLayout = (RelativeLayout) findViewById(R.id.root_alert_cancel_layout);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent= getIntent();
                // Hands the launching intent back unchanged as the result data, so any extras the
                // caller put in are returned to it.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Setup actionbar
     *
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        final View v = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.action_bar_layout_forgot, null);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, params);
        // Runs after the custom view is attached, so its Toolbar parent exists and its default
        // insets can be set to zero.
        v.post(new Runnable() {
            @Override
            public void run() {
                final Toolbar parent =(Toolbar) v.getParent();
                if(parent != null) {
                    parent.setContentInsetsAbsolute(0, 0);
                }
            }
        });
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

}
