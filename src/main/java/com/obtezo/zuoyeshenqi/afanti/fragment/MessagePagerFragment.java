/*
 * Abstract support fragment declaring only refreshCounts, so child adapters can ask a parent of
 * this type to refresh its counts.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.support.v4.app.Fragment;

/**
 * The message pages' host fragment of another app version. In this version MessageActivity
 * hosts the pages itself, so no instance exists; the message adapters refresh the counts through
 * it only when one is their parent.
 */
public abstract class MessagePagerFragment extends Fragment {
    public abstract void refreshCounts();
}
