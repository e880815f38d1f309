// Stand-in for the Android support library (com.android.support), which no registry here serves:
// an Activity that hands out the framework's FragmentManager in the support wrapper.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof Fragment) {
            onAttachFragment((Fragment) fragment);
        }
    }

    /** Called when a support Fragment is attached to this activity. */
    public void onAttachFragment(Fragment fragment) {
    }
}
