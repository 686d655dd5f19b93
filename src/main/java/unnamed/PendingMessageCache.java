package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.cache.course.WBPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.HashMap;

/**
 * Class board content that arrives while WBMessageCache is still syncing (WhiteBoardCache of the
 * older screens). WBMessageCache.finishSync merges it into the page store, then resets it.
 */
public class PendingMessageCache {

    private static HashMap<Integer, WBPageData> pages = new HashMap<>();

    /**
     * Pages cleared during the sync: their synced lines and texts are dropped before the merge.
     */
    private static HashMap<Integer, Integer> clearedPages = new HashMap<>();

    /**
     * -1 means no canvas was switched to during the sync.
     */
    private static int canvasId = -1;

    public static HashMap<Integer, WBPageData> getPages() {
        return pages;
    }

    public static HashMap<Integer, Integer> getClearedPages() {
        return clearedPages;
    }

    public static int getCanvasId() {
        return canvasId;
    }

    public static void switchCanvas(int id) {
        canvasId = id;
    }

    public static void add(int canvasId, WBProtocolData.WBMessageLineDetail line, int canvasType) {
        WBPageData page = getOrCreatePage(canvasId);
        page.canvasType = canvasType;
        page.lines.add(line);
    }

    public static void add(int canvasId, WBProtocolData.WBMessageTextDetail text, int canvasType) {
        WBPageData page = getOrCreatePage(canvasId);
        page.canvasType = canvasType;
        page.texts.add(text);
    }

    public static void add(int canvasId, WBProtocolData.WBMessageImageDetail image, int canvasType) {
        WBPageData page = getOrCreatePage(canvasId);
        page.canvasType = canvasType;
        page.image = image;
    }

    /**
     * Empties the page's lines and texts and marks it to be cleared at the end of the sync; the
     * image stays.
     */
    public static void clear(int canvasId) {
        clearedPages.put(canvasId, canvasId);
        WBPageData page = getOrCreatePage(canvasId);
        page.lines.clear();
        page.texts.clear();
    }

    public static void setCanvasType(int canvasId, int canvasType) {
        getOrCreatePage(canvasId).canvasType = canvasType;
    }

    private static WBPageData getOrCreatePage(int canvasId) {
        WBPageData page = pages.get(canvasId);
        if (page == null) {
            page = new WBPageData();
            pages.put(canvasId, page);
        }
        return page;
    }

    public static void reset() {
        pages.clear();
        clearedPages.clear();
        canvasId = -1;
    }
}
