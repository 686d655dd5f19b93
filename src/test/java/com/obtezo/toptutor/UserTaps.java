/*
 * Test helpers that refuse anything a user couldn't do. Each helper first idles the main looper so
 * that pending layout has run. shown and find return a view only when it is actually shown. tap
 * asserts that the view is visible, has a non-zero size, and that performClick reported a click
 * listener.
 */
package com.obtezo.toptutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** Taps a control the way a user can: only when it is shown and laid out with a width and a height. */
public final class UserTaps {
    private UserTaps() {
    }

    /** The list's row at this adapter position, scrolled to and laid out as the user sees it. */
    public static View shownRow(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row. For example, position 12 with row 10 first
        // gives child 2; a row that still isn't laid out gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The view with this id that the user sees under root, or null. */
    public static View shown(View root, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(root, id);
    }

    private static View find(View root, int id) {
        // isShown also requires every ancestor to be visible, so a match under a hidden parent is
        // skipped and the search goes on to another view with the same id.
        if (root.getId() == id && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        String name = view.toString();
        try {
            // Ids that aren't resources, such as View.NO_ID, throw NotFoundException here, leaving
            // toString as the name used in the messages.
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // an id the code gives, or none: the view's own description names it
        }
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no size: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        // performClick returns false when no click listener ran.
        assertTrue(name + " takes no tap", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
