/*
 * Abstract tab base declaring retryLoad and a shared static forceGradeRefresh flag that callers
 * set and read without an instance.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

/**
 * The live-course tab ("直播") of another app version. This version's main screen has no such
 * tab, so no instance exists; callers only look it up by its tag and keep the refresh flag.
 */
public abstract class LiveMainFragment extends TabHostBaseFragment {
    public static boolean forceGradeRefresh;

    public abstract void retryLoad();
}
