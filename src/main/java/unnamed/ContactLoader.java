/*
 * Queries the contacts provider's phone-number rows for display name and number. It appends one
 * ContactInfo per row to the caller's list and can sort the whole list afterwards.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the phone's contacts (name and number) into a list the caller owns.
 */
public class ContactLoader {

    /**
     * Fills contacts in place with every contact that has a phone number; sorted orders them by
     * name. Returns false when the contacts can't be read (no permission, no provider).
     */
    public static boolean loadContacts(Context context, ArrayList<ContactInfo> contacts, boolean sorted) {
        Cursor cursor = null;
        try {
            // Phone rows are read rather than contacts, so a contact with two numbers is added
            // twice. Entries already in the list are kept and, when sorting, ordered together with
            // the new ones.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (number == null) {
                    continue;
                }
                // A contact with no name is listed under its number. Spaces and dashes are
                // stripped, so "123-456 789" becomes "123456789".
                contacts.add(new ContactInfo(name == null ? number : name, number.replace(" ", "").replace("-", "")));
            }
            if (sorted) {
                Collections.sort(contacts);
            }
            return true;
        } catch (Exception e) {
            AppLog.w("ContactLoader", "load contacts: " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
