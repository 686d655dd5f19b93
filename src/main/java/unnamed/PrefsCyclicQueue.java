/*
 * Every call rereads the list from preferences and writes it back, so the queue survives restarts
 * and instances built with the same names read the same stored list. Names come from a counter
 * stored next to the list, and that counter only moves forward.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A persistent queue of analytics file names, oldest first: events are written to the newest
 * file and the oldest one is uploaded. Kept in the preferences file named queueName, under
 * itemsKey (comma separated); at most MAX_ITEMS files wait at once.
 */
public class PrefsCyclicQueue {
    private static final int MAX_ITEMS = 5;

    private final String queueName;
    private final String itemsKey;

    public PrefsCyclicQueue(String queueName, String itemsKey) {
        this.queueName = queueName;
        this.itemsKey = itemsKey;
    }

    private SharedPreferences prefs() {
        return LeshangxueApplication.getGlobalContext().getSharedPreferences(queueName, Context.MODE_PRIVATE);
    }

    private List<String> items() {
        String stored = prefs().getString(itemsKey, "");
        // An empty or missing value gives an empty list; otherwise "0,1" becomes ["0", "1"]. The
        // copy into an ArrayList is needed because the fixed-size list from Arrays.asList can't
        // grow or shrink.
        return TextUtils.isEmpty(stored) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    private void save(List<String> items) {
        prefs().edit().putString(itemsKey, TextUtils.join(",", items)).commit();
    }

    private String append(List<String> items) {
        // The counter lives under itemsKey plus "_next" and is saved before the list, so names are
        // not reused: after "0" and "1", removing "0" and appending gives "2".
        long next = prefs().getLong(itemsKey + "_next", 0);
        prefs().edit().putLong(itemsKey + "_next", next + 1).commit();
        String item = String.valueOf(next);
        items.add(item);
        save(items);
        return item;
    }

    /**
     * The newest file name (the one written to), made when the queue is empty.
     */
    public synchronized String addNewItem() {
        List<String> items = items();
        // Only an empty queue gets a new name here; otherwise the newest existing name comes back
        // unchanged.
        return items.isEmpty() ? append(items) : items.get(items.size() - 1);
    }

    /**
     * The oldest file name (the next to upload), or null when the queue is empty.
     */
    public synchronized String getFirstItem() {
        List<String> items = items();
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Starts a new file for writing; false when MAX_ITEMS files already wait.
     */
    public synchronized boolean rotateItem() {
        List<String> items = items();
        // With five names waiting, e.g. "0,1,2,3,4", nothing is added and addNewItem keeps
        // returning "4".
        if (items.size() >= MAX_ITEMS) {
            return false;
        }
        append(items);
        return true;
    }

    /**
     * Drops the oldest file name once its file was uploaded; false when the queue is empty.
     */
    public synchronized boolean removeOldest() {
        List<String> items = items();
        if (items.isEmpty()) {
            return false;
        }
        items.remove(0);
        save(items);
        return true;
    }
}
