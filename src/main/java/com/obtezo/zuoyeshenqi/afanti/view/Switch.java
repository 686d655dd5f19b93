/*
 * Keeps all CheckBox behaviour as it is and adds only the two standard constructors, so it can be
 * built in code or inflated from XML.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The on/off switch of the settings rows; a click toggles it and reports the new state to the
 * OnCheckedChangeListener.
 */
public class Switch extends CheckBox {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
