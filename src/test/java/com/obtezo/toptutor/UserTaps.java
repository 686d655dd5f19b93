package com.obtezo.toptutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

/** Taps a control the way a user can: only when it is shown and laid out with a width and a height. */
public final class UserTaps {
    private UserTaps() {
    }

    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no size: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " takes no tap", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
