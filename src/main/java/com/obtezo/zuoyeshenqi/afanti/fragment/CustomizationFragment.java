/*
 * Abstract tab base that only declares reloadContent and a shared static needsReload flag;
 * subclasses supply the reload.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

/**
 * The customised-content tab of another app version. This version's main screen has no such
 * tab, so no instance exists; MainActivity only checks for one and keeps the reload flag.
 */
public abstract class CustomizationFragment extends TabHostBaseFragment {
    public static boolean needsReload;

    public abstract void reloadContent();
}
