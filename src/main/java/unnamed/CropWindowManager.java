/*
 * Keeps an ordered list of crop windows that always starts with a window of id 0. The head of the
 * list is the front window. The add methods reject duplicate ids, and moveToFront reorders the
 * list. getWindowsJson and loadWindows convert the list to and from one JSON string per window,
 * head first.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CropWindowManager {
    /**
     * The head is the front window. moveToFront puts a window there, and getFirstWindow returns
     * it.
     */
    private LinkedList<CropWindow> cropWindows = new LinkedList<>();

    private Context context;

    public CropWindow getFirstWindow() {
        if (cropWindows == null || cropWindows.isEmpty()) {
            return null;
        } else {
            return cropWindows.getFirst();
        }
    }

    public CropWindowManager(Context context) {
        this.context = context;
        // The window with id 0 exists from construction, so addWindowById(0) throws.
        cropWindows.add(new CropWindow(0, this, context));
    }

    public List<CropWindow> getWindows() {
        return cropWindows;
    }

    /**
     * Ids are unique only among windows added through these methods. loadWindows does not check
     * them.
     */
    public void addWindowById(int id) {
        if (hasWindow(id)) {
            throw new IllegalArgumentException("this id:" + id + " has exist!");
        }
        cropWindows.add(new CropWindow(id, this, context));
    }

    public void addWindow(CropBox content) {
        if (hasWindow(content.getId())) {
            throw new IllegalArgumentException("this id:" + content.getId() + " has exist!");
        }
        cropWindows.add(new CropWindow(content, this, context));
    }

    /**
     * When no window has the id, findWindow returns null, and LinkedList.remove(null) leaves the
     * list unchanged.
     */
    public void removeWindow(int id) {
        CropWindow cropWindow = findWindow(id);
        cropWindows.remove(cropWindow);
    }

    /**
     * A window that was not in the list is still inserted at the head.
     */
    public void moveToFront(CropWindow cropWindow) {
        cropWindows.remove(cropWindow);
        cropWindows.addFirst(cropWindow);
    }

    public CropWindow findWindow(int id) {
        CropWindow cropWindow = null;
        for (CropWindow window : cropWindows) {
            if (window.getId() == id) {
                cropWindow = window;
                break;
            }
        }
        return cropWindow;
    }


    /**
     * The array order matches the list order, with the front window at index 0.
     */
    public String[] getWindowsJson() {
        String[] windowsJson = new String[cropWindows.size()];
        int index = 0;
        for (CropWindow window : cropWindows) {
            windowsJson[index] = window.toJson().toString();
            ++index;
        }
        return windowsJson;
    }

    /**
     * The first entry overwrites the existing head window. Each later entry is appended as a new
     * window, and windows already after the head are kept. An empty array throws on json[0].
     */
    public void loadWindows(String[] json) {
        int length = json.length;
        CropWindow window = cropWindows.getFirst();
        window.fromJson(json[0]);
        for (int i = 1; i < length; ++i) {
            CropBox content = CropWindow.parseInfo(json[i]);
            cropWindows.addLast(new CropWindow(content, this, context));
        }
    }

    /**
     * Keeps only the head window and removes all others, then applies the box to the head's crop
     * bounds. The list must not be empty, because the first next() would throw.
     */
    public void resetWindows(CropBox cropBox) {
        Iterator<CropWindow> iterator = cropWindows.iterator();
        iterator.next();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }

        CropWindow firstWindow = cropWindows.getFirst();
        if (firstWindow != null) firstWindow.applyInfo(cropBox);
    }

    /**
     * Linear scan by id, stopping at the first match.
     */
    private boolean hasWindow(int id) {
        boolean result = false;
        for (CropWindow window : cropWindows) {
            if (window.getId() == id) {
                result = true;
                break;
            }
        }
        return result;
    }

}
