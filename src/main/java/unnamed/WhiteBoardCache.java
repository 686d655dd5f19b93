/*
 * A static buffer of whiteboard page content, keyed by canvas id, filled while
 * WhiteBoardDataManager replays its synced record. resetPage marks a page id and empties that
 * page, and the add and set methods fill pages on demand through getOrCreatePage. When a sync
 * finishes, WhiteBoardDataManager.finishSync clears the marked pages in its own store and merges
 * these pages over them. It also adopts canvasId as the current page when non-zero, then calls
 * reset.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.util.HashMap;

/**
 * Socket白板时，首次进入时，缓存少量页面内容。
 */
public class WhiteBoardCache {
    private static HashMap<Integer, WhiteBoardPageData> pages = new HashMap<>();

    /**
     * Used as a set. resetPage stores each id as both key and value, and finishSync reads only the
     * keys.
     */
    private static HashMap<Integer, Integer> pageIds = new HashMap<>();

    public static HashMap<Integer, WhiteBoardPageData> getPages() {
        return pages;
    }

    public static HashMap<Integer, Integer> getPageIds() {
        return pageIds;
    }

    public static void resetPage(int i) {
        pageIds.put(Integer.valueOf(i), Integer.valueOf(i));
        clearPage(i);
    }


    /**
     * 0 means unset. clearAll returns it to 0, and finishSync applies it only when it is non-zero.
     */
    private static int canvasId;


    public static int getCanvasId() {
        return canvasId;
    }

    public static void setCanvasId(int id) {
        WhiteBoardCache.canvasId = id;
    }
    public static void putPage(int canvasId, WhiteBoardPageData whiteBoardPageData) {
        pages.put(canvasId, whiteBoardPageData);
    }
    //************************************内容处理 START *******************************//
    public static void addLine(int canvasId, WhiteBoardSocketData.WBMessageLineDetail lineDetail) {
        getOrCreatePage(canvasId).lines.add(lineDetail);
    }
    public static void addText(int canvasId, WhiteBoardSocketData.WBMessageTextDetail textDetail) {
        getOrCreatePage(canvasId).texts.add(textDetail);
    }
    public static void setImage(int canvasId, WhiteBoardSocketData.WBMessageImageDetail imageDetail) {
        getOrCreatePage(canvasId).image = imageDetail;
        // Caching an image also moves WhiteBoardDataManager's current page to this canvas
        // immediately, not at finishSync.
        WhiteBoardDataManager.setCurrentPage(canvasId);
    }
    public static void clearPage(int canvasId) {
        WhiteBoardPageData whiteBoardPageData = getOrCreatePage(canvasId);
        // The page's image is kept; only lines and texts are emptied.
        whiteBoardPageData.lines.clear();
        whiteBoardPageData.texts.clear();
    }
    //*************************************内容处理 END ********************************//

    public static WhiteBoardPageData getOrCreatePage(int canvasId) {
        WhiteBoardPageData whiteBoardPageData = pages.get(canvasId);
        if (whiteBoardPageData == null) {
            whiteBoardPageData = new WhiteBoardPageData();
            pages.put(canvasId, whiteBoardPageData);
        }
        return whiteBoardPageData;
    }
    public static void reset() {
        clearAll();
    }

    public static void clearAll() {
        pages.clear();
        pageIds.clear();
        canvasId = 0;
    }
}
