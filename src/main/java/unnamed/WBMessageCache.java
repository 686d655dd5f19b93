package unnamed;

import android.graphics.Point;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.cache.course.WBPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page store of the generation-3 class board (WhiteBoardDataManager of the older screens): the
 * content of each canvas, the canvas shown, and whether a sync is running. While buffering is set,
 * incoming content goes to PendingMessageCache; finishSync merges it in.
 */
public class WBMessageCache {

    private static volatile HashMap<Integer, WBPageData> pages = new HashMap<>();

    public static volatile boolean buffering = false;

    private static int currentCanvasId;

    public static int getCurrentCanvasId() {
        return currentCanvasId;
    }

    public static void switchCanvas(int canvasId) {
        currentCanvasId = canvasId;
    }

    public static WBPageData getPage(int canvasId) {
        WBPageData page = pages.get(canvasId);
        if (page == null) {
            page = new WBPageData();
            pages.put(canvasId, page);
        }
        return page;
    }

    public static void add(int canvasId, WBProtocolData.WBMessageLineDetail line, int canvasType) {
        WBPageData page = getPage(canvasId);
        page.canvasType = canvasType;
        page.lines.add(line);
    }

    public static void add(int canvasId, WBProtocolData.WBMessageTextDetail text, int canvasType) {
        WBPageData page = getPage(canvasId);
        page.canvasType = canvasType;
        page.texts.add(text);
    }

    public static void add(int canvasId, WBProtocolData.WBMessageImageDetail image, int canvasType) {
        WBPageData page = getPage(canvasId);
        page.canvasType = canvasType;
        page.image = image;
    }

    /**
     * Removes the page's lines and texts; its image stays.
     */
    public static void clear(int canvasId) {
        WBPageData page = getPage(canvasId);
        page.lines.clear();
        page.texts.clear();
    }

    /**
     * Forgets every page and the pending content, and goes back to canvas 0 (end of a class).
     */
    public static void clear() {
        pages.clear();
        buffering = false;
        currentCanvasId = 0;
        PendingMessageCache.reset();
    }

    /**
     * Appends what arrived during the sync to the synced pages (pages cleared meanwhile lose their
     * synced lines and texts first), moves to the canvas last switched to, and ends buffering.
     */
    public static void finishSync() {
        for (Integer canvasId : PendingMessageCache.getClearedPages().keySet()) {
            clear(canvasId);
        }
        for (Map.Entry<Integer, WBPageData> entry : PendingMessageCache.getPages().entrySet()) {
            WBPageData pending = entry.getValue();
            WBPageData page = getPage(entry.getKey());
            page.lines.addAll(pending.lines);
            page.texts.addAll(pending.texts);
            if (pending.image != null) {
                page.image = pending.image;
            }
            page.canvasType = pending.canvasType;
        }
        if (PendingMessageCache.getCanvasId() != -1) {
            currentCanvasId = PendingMessageCache.getCanvasId();
        }
        PendingMessageCache.reset();
        buffering = false;
    }

    /**
     * Width and every point are multiplied by scale and truncated toward zero.
     */
    public static WBProtocolData.WBMessageLineDetail parseLine(JSONObject message, float scale) throws JSONException {
        JSONObject line = message.optJSONObject("line");
        WBProtocolData.WBMessageLineDetailTemp temp = JsonHelper.fromJson(line.toString(),
                WBProtocolData.WBMessageLineDetailTemp.class);
        ArrayList<Point> points = new ArrayList<>();
        if (temp.points != null) {
            for (WBProtocolData.PointTemp p : temp.points) {
                points.add(new Point((int) (p.x * scale), (int) (p.y * scale)));
            }
        }
        WBProtocolData.WBMessageLineDetail detail = new WBProtocolData.WBMessageLineDetail(points, temp.color, temp.width * scale);
        detail.setEraser(temp.eraser);
        return detail;
    }

    /**
     * Null when the message has no txt object.
     */
    public static WBProtocolData.WBMessageTextDetail parseText(JSONObject message, float scale) throws JSONException {
        JSONObject txt = message.optJSONObject("txt");
        WBProtocolData.WBMessageTextDetail detail = null;
        if (txt != null) {
            detail = JsonHelper.fromJson(txt.toString(), WBProtocolData.WBMessageTextDetail.class);
            scaleRect(detail.rect, scale);
            detail.fontsize *= scale;
        }
        return detail;
    }

    /**
     * Null when the message has no image object; only the rect is scaled.
     */
    public static WBProtocolData.WBMessageImageDetail parseImage(JSONObject message, float scale) throws JSONException {
        JSONObject image = message.optJSONObject("image");
        WBProtocolData.WBMessageImageDetail detail = null;
        if (image != null) {
            detail = JsonHelper.fromJson(image.toString(), WBProtocolData.WBMessageImageDetail.class);
            scaleRect(detail.rect, scale);
        }
        return detail;
    }

    private static void scaleRect(WBProtocolData.WBMessageRect rect, float scale) {
        if (rect != null) {
            rect.x *= scale;
            rect.y *= scale;
            rect.w *= scale;
            rect.h *= scale;
        }
    }
}
