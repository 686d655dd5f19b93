/*
 * Keeps one TabInfo per tag and shows a tab by attaching its fragment to the container and
 * detaching the previous one, in doTabChanged. setup must come before addTab, because addTab needs
 * the context and FragmentManager; setup also registers this object as the TabHost listener. An
 * outside listener is therefore kept in onTabChangeListener and called after the fragments change.
 * Fragments are only swapped while the view is attached to a window, and onAttachedToWindow
 * applies the current tab and runs its transaction at once.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * A TabHost whose tab contents are support fragments, one per tab tag, shown in the container
 * passed to setup. clearAllTabs also forgets the tabs' fragments so the tabs can be set up again.
 */
public class ObtezoFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Kept in the same order as the TabHost's tabs; lookups by tag go through this list.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private TabHost.OnTabChangeListener onTabChangeListener;
    /**
     * The tab whose fragment is attached now; null before the first swap and after clearAllTabs.
     */
    private TabInfo lastTab;
    /**
     * True between attaching to and detaching from a window; tab changes made while it is false
     * only notify the listener.
     */
    private boolean attached;

    /**
     * Links a tab tag to the fragment class and arguments used to create its fragment the first
     * time the tab is shown; fragment is filled then, or reused from the manager.
     */
    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * Gives TabHost an empty, zero-size view for each tab, because the real content lives in the
     * fragment container.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public ObtezoFragmentTabHost(Context context) {
        super(context, null);
    }

    public ObtezoFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        // Calling the superclass method directly registers this class as the change listener; the
        // override below only stores a caller's listener.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        // Stored instead of being passed to TabHost, so onTabChanged can call it after the
        // fragments have changed.
        onTabChangeListener = l;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(context));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        // A fragment left from an earlier setup of the same tag is reused; it stays detached
        // until its tab is selected.
        info.fragment = fragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(info.fragment);
            ft.commitAllowingStateLoss();
        }
        // The info is added to tabs before addTab(tabSpec), because TabHost may switch to the
        // first tab inside that call, and the lookup must find it.
        tabs.add(info);
        addTab(tabSpec);
    }

    @Override
    public void clearAllTabs() {
        super.clearAllTabs();
        // Only the tab being shown has an attached fragment, so detaching it empties the
        // container; the other fragments were detached earlier.
        if (lastTab != null && lastTab.fragment != null && fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(lastTab.fragment);
            ft.commitAllowingStateLoss();
        }
        tabs.clear();
        // With lastTab null, the next doTabChanged treats whichever tab is chosen as a new one.
        lastTab = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Passing null lets doTabChanged open a transaction only when there is something to
        // change.
        FragmentTransaction ft = doTabChanged(getCurrentTabTag(), null);
        if (ft != null) {
            ft.commitAllowingStateLoss();
            // Running the transaction at once puts the fragment in place now instead of on a later
            // pass of the main thread.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Before the view is attached, the swap is left to onAttachedToWindow, which applies
        // whatever tab is current at that point.
        if (attached) {
            FragmentTransaction ft = doTabChanged(tabId, null);
            if (ft != null) {
                ft.commitAllowingStateLoss();
            }
        }
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
        if (fragmentManager == null || tabId == null) {
            return ft;
        }
        TabInfo newTab = null;
        // Scans every tab without stopping, so if two tabs share a tag the last one wins; an
        // unknown tag leaves newTab null.
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        // Selecting the tab that is already shown changes nothing and returns ft as it was passed
        // in.
        if (lastTab != newTab) {
            if (ft == null) {
                ft = fragmentManager.beginTransaction();
            }
            // The old fragment is detached, not removed, so its view goes away but the instance
            // and its state stay for reuse.
            if (lastTab != null && lastTab.fragment != null) {
                ft.detach(lastTab.fragment);
            }
            // A null newTab still detaches the old fragment, which leaves the container empty.
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // On first show the fragment is created from its class name and arguments,
                    // then added under the tab tag, which is how addTab finds it later with
                    // findFragmentByTag.
                    newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            lastTab = newTab;
        }
        return ft;
    }
}
