package com.obtezo.toptutor.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its real code (Robolectric's default ShadowTabHost keeps tabs in a list of its
 * own and never adds their indicators to the TabWidget).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
