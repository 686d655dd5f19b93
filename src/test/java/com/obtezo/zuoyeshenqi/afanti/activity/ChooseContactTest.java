/*
 * Feeds ChooseContactActivity a fake address book and checks the SMS intent its invite button
 * builds. The address book is a content provider registered under the contacts authority. Contacts
 * answers every query with three fixed rows, so the row order and number formats come only from
 * the activity's own sorting and cleanup. The test waits for the list to load, checks two rows and
 * reads the started intent.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Inviting friends from the address book: the checked contacts get the invitation by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ChooseContactTest {

    /** The phone's address book. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same three rows for any URI or selection. MatrixCursor.addRow needs one
         * value per column, so the activity's projection must have exactly two columns, name then
         * number, or the query throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"王小明", "138-0000-0011"});
            c.addRow(new Object[] {"李雷", "138 0000 0012"});
            c.addRow(new Object[] {"Amy", "13800000013"});
            return c;
        }
        /**
         * Type lookups and writes are not needed here; they return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void checkedContactsGetTheInvitationSms() throws Exception {
        // Registered before the activity is built, so its first query reaches this provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_contact_list);
        // The list fills asynchronously, so the looper is idled until three rows arrive or thirty
        // seconds pass.
        long deadline = System.currentTimeMillis() + 30000;
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());

        // sorted by name (Amy, 李雷, 王小明); numbers without blanks or dashes. Check the first and the last.
        for (int position : new int[] {0, 2}) {
            // performItemClick takes a row view, so getView builds one for each position.
            // Positions 0 and 2 are the first and last rows of the sorted list.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        activity.findViewById(R.id.btnChooseContactInvite).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(activity.getString(R.string.umeng_share_content_for_inviting), sms.getStringExtra("sms_body"));
        // The expected data lists the numbers in click order, each followed by a semicolon. The
        // last row's number appears with its dashes stripped.
        assertEquals("smsto:13800000013;13800000011;", sms.getData().toString());
    }
}
