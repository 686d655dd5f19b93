package com.obtezo.toptutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

/** Taps a control the way a user can: only when it is shown and laid out with a width and a height. */
public final class UserTaps {
    private UserTaps() {
    }

    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        String name = view.toString();
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id the code gives, or none: the view's own description names it
        }
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no size: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " takes no tap", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
