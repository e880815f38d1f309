package de.obvovex.starks.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * TabHost whose tabs show fragments in a container: a tab's fragment is made the first time the
 * tab is chosen, detached when another tab is chosen and attached again when it comes back.
 */
public class BottomTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Maps a tab tag to its info; adding a tag twice replaces the earlier info.
     */
    private final HashMap<String, TabInfo> tabs = new HashMap<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;
    /**
     * The tab whose fragment is attached now; null until the first showTab.
     */
    private TabInfo lastTab;

    public static class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        /**
         * Null until the tab is first shown.
         */
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }

    public BottomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before addTab, because the content factory uses context and showTab uses the
     * manager and container id.
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        // Calls the superclass directly, because this class's override only stores the app's
        // listener.
        super.setOnTabChangedListener(this);
    }

    /**
     * The tab's own content is an empty view; its fragment fills the container instead.
     */
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        // The info is stored before addTab(tabSpec), which can select the first tab and reach
        // onTabChanged, where showTab needs it.
        tabs.put(tabSpec.getTag(), new TabInfo(tabSpec.getTag(), clss, args));
        addTab(tabSpec);
    }

    /**
     * Keeps the app's listener; the host stays the TabHost's own listener and calls it after the
     * fragments are switched.
     */
    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        onTabChangeListener = l;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Fragments are switched before the app's listener runs, so getLastTab already gives the
        // new tab.
        showTab(tabId);
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    /**
     * Shows the current tab's fragment once the host is on screen, also where selecting the first
     * tab in addTab did not reach onTabChanged.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Does nothing if a switch to this tab already ran, since showTab returns early for the
        // same tab.
        showTab(getCurrentTabTag());
        // Runs the queued commit now, so the fragment's view exists when the host appears.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Detaches the last tab's fragment and attaches the given tab's one, made (or found again
     * after a restore) the first time.
     */
    private void showTab(String tabId) {
        // A tag not added through addTab(tabSpec, clss, args) gives null; this passes only while
        // lastTab is still null.
        TabInfo newTab = tabs.get(tabId);
        if (newTab == lastTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Detach keeps the fragment and its state in the manager and destroys only its view, so
        // coming back attaches it instead of making a new one.
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        if (newTab.fragment == null) {
            // After a restore, the manager already holds the fragment under its tag; reusing it
            // avoids a second copy in the container.
            newTab.fragment = fragmentManager.findFragmentByTag(newTab.tag);
        }
        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
            ft.add(containerId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        // Set before the commit, whose transaction runs later on the main thread.
        lastTab = newTab;
        // Lets a tab change after onSaveInstanceState go through; that change can be lost if the
        // activity is then restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Its fragment may not be added yet, because the commit runs asynchronously.
     */
    public TabInfo getLastTab() {
        return lastTab;
    }
}
