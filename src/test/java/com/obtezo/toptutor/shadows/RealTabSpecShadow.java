package com.obtezo.toptutor.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets TabHost.TabSpec run its real code, so the real TabHost finds the indicator and content.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
