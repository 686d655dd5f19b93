/*
 * Holds the whiteboard state in statics: pages of lines, texts and one image keyed by canvas id,
 * plus the current page, drawing scale, board size and role list. loadWhiteBoard fetches the
 * recorded session through WBNetWorkManager and retries on network errors. parseSyncData groups
 * split message fragments by begin id, merges each group and applies it through applyMessage,
 * which scales coordinates and routes them to the page store. finishSync then overlays the content
 * buffered in WhiteBoardCache, picks the current page, resets the cache and posts a
 * WhiteBoardStateEvent carrying 1 or 2.
 */
package unnamed;

import android.graphics.Point;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardMessageOperator;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardDataManager {
    private static volatile HashMap<Integer, WhiteBoardPageData> pages = new HashMap<>();

    /**
     * Cleared to false by clearState, clearPages and finishSync.
     */
    public static volatile boolean isSyncing = false;
    /**
     * Pages count from 1, the page clearState and loadWhiteBoard go back to; page 0 is none, which a
     * replay drops.
     */
    private static int currentPage = 1;

    /**
     * The multiplier used by addScaledLine and by applyMessage for incoming coordinates.
     * computeScale returns a value but never stores it here, so callers must assign it themselves.
     */
    public static float scale = 1.0f;

    /**
     * Board size in screen pixels. loadWhiteBoard sets it to the full screen, and computeScale
     * sets it to the fitted board.
     */
    public static float screenHeight, screenWidth;
    public static void setCurrentPage(int currentPage) {
        WhiteBoardDataManager.currentPage = currentPage;
    }
    public static int getCurrentPage() {
        return currentPage;
    }
    public static void putPage(int canvasId, WhiteBoardPageData whiteBoardPageData) {
        pages.put(canvasId, whiteBoardPageData);
    }
    //************************************内容处理 START *******************************//
    public static void addLine(int canvasId, WhiteBoardSocketData.WBMessageLineDetail lineDetail) {
        getOrCreatePage(canvasId).lines.add(lineDetail);
    }

    /**
     * Builds a new line detail from the incoming points, colour, width and eraser flag, multiplies
     * the width by scale, and truncates each scaled point. For example, with scale 0.5, the point
     * (101, 40) becomes (50, 20).
     */
    public static void addScaledLine(int canvasId, WhiteBoardSocketData.WBMessageLineDetail lineDetail) {
        WhiteBoardPageData page = getOrCreatePage(canvasId);
        WhiteBoardSocketData.WBMessageLineDetail scaledLine = new WhiteBoardSocketData.WBMessageLineDetail(lineDetail.points, lineDetail.color, lineDetail.width);
        scaledLine.setEraser(lineDetail.eraser);

        scaledLine.width *= scale;
        for (Point point : scaledLine.points) {
            point.x = (int) (point.x * scale);
            point.y = (int) (point.y * scale);
        }
        page.lines.add(scaledLine);
    }
    public static void addText(int canvasId, WhiteBoardSocketData.WBMessageTextDetail textDetail) {
        getOrCreatePage(canvasId).texts.add(textDetail);
    }
    public static void setImage(int canvasId, WhiteBoardSocketData.WBMessageImageDetail imageDetail) {
        getOrCreatePage(canvasId).image = imageDetail;
    }
    public static void clearPage(int canvasId) {
        WhiteBoardPageData whiteBoardPageData = getOrCreatePage(canvasId);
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
        clearState();
    }

    /**
     * 清除页面数据、同步状态和角色列表
     */
    public static void clearState() {
        pages.clear();
        isSyncing = false;
        currentPage = 1;
        if (roles != null) {
            roles.clear();
        }
    }

    /**
     * 清除页面数据和同步状态，保留角色列表
     */
    public static void clearPages() {
        pages.clear();
        isSyncing = false;
        currentPage = 1;
    }

    /**
     * 白板角色
     */
    public static List<WhiteBoardSocketData.Role> roles;

    public static void setRoles(List<WhiteBoardSocketData.Role> roles) {
        WhiteBoardDataManager.roles = roles;
    }

    /**
     * Creates the list lazily whenever it is null, including after setRoles(null), so callers
     * never receive null.
     */
    public static List<WhiteBoardSocketData.Role> getRoles() {
        if (roles == null) {
            roles = new ArrayList<>();
        }
        return roles;
    }

    public static void removeRole(final WhiteBoardSocketData.Role role) {
        getRoles().remove(role);
    }

    /**
     * Adds the role only if no listed role has a non-empty user_id equal to its own, ignoring
     * case. For example, an existing "AB12" blocks a new "ab12", while listed roles with empty ids
     * never block anything.
     */
    public static void addRole(final WhiteBoardSocketData.Role role) {
        final List<WhiteBoardSocketData.Role> list = getRoles();
        boolean contain = false;
        for (final WhiteBoardSocketData.Role r : list) {
            if (!TextUtils.isEmpty(r.user_id) && r.user_id.equalsIgnoreCase(role.user_id)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            getRoles().add(role);
        }
    }
    public static String sessionId;
    /**
     * Starts a sync from page 1 and the full screen size. retryCount is reset so each load gets
     * its own retries; the outcome is reported when finishSync posts a WhiteBoardStateEvent.
     */
    public static void loadWhiteBoard(int canvasId) {
        currentPage = 1;// 默认加载第一页
        screenWidth = LeshangxueApplication.screenWidth;
        screenHeight = LeshangxueApplication.screenHeight;
        retryCount = 0;
        requestSyncData(canvasId);
    }

    private static int retryCount = 0;
    private static void requestSyncData(final int canvasId) {
        WBNetWorkManager.getInstance().cacheTutorRecord(canvasId, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // retryCount starts at 0, so the first two errors raise it to 1 and 2 and
                // re-request. The third error finds 2 and fails the sync with 2, so one load makes
                // at most three requests.
                if (retryCount == 2) {
                    finishSync(2);
                } else {
                    retryCount++;
                    requestSyncData(canvasId);
                }
            }

            @Override
            public void onSuccess(String response) {
                parseSyncData(response);
            }
        });
    }

    private static void parseSyncData(String content) {
        if (TextUtils.isEmpty(content)) {
            finishSync(2);
            return;
        }
        // Status 0 is the only success path; any other status ends the sync with 2.
        ApiResult meta = ResponseDecoder.parseMeta(content);
        switch (meta.getStatus()) {
            case 0:
                String data = ResponseDecoder.getData(content);
                try {
                    JSONObject syncObject = new JSONObject(data);
                    JSONArray items = syncObject.optJSONArray("items");
                    int i = 0;
                    // When items is missing, the loop is skipped and the sync still finishes with
                    // 1.
                    while (items != null && i < items.length()) {
                        JSONObject item = items.optJSONObject(i);
                        JSONObject value = item.optJSONObject("value");
                        if (value != null) {
                            String action = value.optString("action");
                            // Only items whose value has action "message" are replayed; all other
                            // actions are skipped.
                            if ("message".equalsIgnoreCase(action)) {
                                JSONArray messages = value.optJSONArray("message");
                                // 解析消息组
                                HashMap<Integer, WhiteBoardMessageOperator.SplitMessageGroup> messageMaps = new HashMap<>();
                                // Keeps each begin id in first-seen order, because the HashMap
                                // does not, so groups are applied in arrival order.
                                List<Integer> messageBeginIds = new ArrayList<>();
                                JSONObject messageData;
                                for (int j = 0; j < messages.length(); j++) {
                                    messageData = messages.optJSONObject(j);
                                    WhiteBoardSocketData.WBSocketDataUdpMessage wbMessage = new WhiteBoardSocketData.WBSocketDataUdpMessage(
                                            messageData.optString("sender_id"),
                                            messageData.optString("message"),
                                            messageData.optInt("packet_id"),
                                            messageData.optInt("begin_id"),
                                            messageData.optInt("end_id"));

                                    // Fragments of one split message share a begin_id. The first
                                    // fragment seen creates the group from its begin id, end id
                                    // and package count.
                                    if (messageMaps.containsKey(wbMessage.getBeginId())) {
                                        WhiteBoardMessageOperator.SplitMessageGroup messageGroup = messageMaps.get(wbMessage.getBeginId());
                                        if (!messageGroup.isReady()) {
                                            //防止缓存中出现重复消息
                                            messageGroup.addMessage(wbMessage);
                                        }
                                    } else {
                                        ArrayList<WhiteBoardSocketData.WBSocketDataUdpMessage> list = new ArrayList<>();
                                        list.add(wbMessage);
                                        WhiteBoardMessageOperator.SplitMessageGroup messageGroup = new WhiteBoardMessageOperator.SplitMessageGroup(wbMessage.begin_id, wbMessage.end_id,
                                                wbMessage.getPackageCount(), list);
                                        messageMaps.put(wbMessage.getBeginId(), messageGroup);
                                        messageBeginIds.add(wbMessage.getBeginId());
                                    }
                                }
                                // 合并消息组
                                for (int k = 0; k < messageBeginIds.size(); k++) {
                                    // Only the group at the last index gets lastMsg true, so only
                                    // the final message can move the current page.
                                    WhiteBoardMessageOperator.SplitMessageGroup group = messageMaps.get(messageBeginIds.get(k));
                                    try {
                                        // A JSONException from applyMessage reaches the outer
                                        // catch and ends the sync with 2. Messages applied before
                                        // it stay in the pages.
                                        applyMessage(k == messageBeginIds.size() - 1, group.mergeMessages());
                                    } catch (WhiteBoardMessageOperator.UnReadyMessageException ume) {
                                        // A group still missing fragments throws when merged; it
                                        // is logged and skipped, and the sync can still finish
                                        // with 1.
                                        ume.printStackTrace();
                                    }
                                }

                            }
                        }
                        i++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishSync(2);
                    return;
                }
                // Reached after every item is processed, even when some groups were skipped.
                finishSync(1);
                break;
            default:
                finishSync(2);
        }
    }

    // 获得cache后完成同步
    private static void finishSync(int i) {
        // Pages marked by WhiteBoardCache.resetPage lose their replayed lines and texts, though
        // their images stay. The content buffered since that reset therefore replaces the replay
        // instead of adding to it.
        Iterator<Map.Entry<Integer, Integer>> pageIdIterator = WhiteBoardCache.getPageIds().entrySet().iterator();
        while (pageIdIterator.hasNext()) {
            int pageId = pageIdIterator.next().getKey();
            clearPage(pageId);
        }

        // Cached texts and lines are appended after the replayed ones. A cached image replaces the
        // page's image only when one was cached.
        Iterator<Map.Entry<Integer, WhiteBoardPageData>> pageIterator = WhiteBoardCache.getPages().entrySet().iterator();
        while (pageIterator.hasNext()) {
            Map.Entry<Integer, WhiteBoardPageData> entry = pageIterator.next();
            int key = entry.getKey();
            WhiteBoardPageData boardPageData = entry.getValue();
            WhiteBoardPageData page = getOrCreatePage(key);
            page.texts.addAll(boardPageData.texts);
            page.lines.addAll(boardPageData.lines);
            if (boardPageData.image != null) {
                page.image = boardPageData.image;
            }
        }

        isSyncing = false;
        // 0 means the cache never set a canvas, so the page chosen by the replay, or the default
        // 1, stays current.
        int canvasId = WhiteBoardCache.getCanvasId();
        if (canvasId != 0) {
            setCurrentPage(canvasId);
        }
        // Runs on both success and failure, so the next sync starts with an empty cache.
        WhiteBoardCache.reset();
        LogUtil.log("TAG", "SynDataEvent:" + i);
        EventBus.getDefault().post(new WhiteBoardStateEvent(i));
    }

    /**
     * The message type selects the handler: line, txt and image are parsed with the current scale
     * and stored, and operation can clear a page. Any other type changes nothing except, for the
     * last message, the current page.
     */
    private static void applyMessage(boolean lastMsg, String message) throws JSONException {
        JSONObject boardMessage = new JSONObject(message);
        int canvasId = boardMessage.optInt("canvas_id");
        String type = boardMessage.optString("type");
        if (lastMsg ) {
            // 只以最后一条消息内容为准！缓存消息不修改当前页面！
            if (!"cache".equalsIgnoreCase(type)) {
                setCurrentPage(canvasId);
            }
        }
        if ("line".equalsIgnoreCase(type)) {
            WhiteBoardSocketData.WBMessageLineDetail lineDetail = parseLineDetail(boardMessage, scale);
            addLine(canvasId, lineDetail);
        } else if ("txt".equalsIgnoreCase(type)) { // 解析txt信息
            WhiteBoardSocketData.WBMessageTextDetail textDetail = parseTextDetail(boardMessage, scale);
            addText(canvasId, textDetail);
        } else if ("image".equalsIgnoreCase(type)) { // 解析图片的Url和布局
            WhiteBoardSocketData.WBMessageImageDetail imageDetail = parseImageDetail(boardMessage, scale);
            // optInt gives 0 when canvas_id is absent. Images for canvas 0 or below are dropped,
            // while lines, texts and clears apply to any canvas id, including 0.
            if (canvasId > 0) {
                setImage(canvasId, imageDetail);
            }
        } else if ("operation".equalsIgnoreCase(type)) {
            if (isClearOperation(boardMessage)) {
                clearPage(canvasId);
            }
        }
    }

    public static WhiteBoardSocketData.WBMessageLineDetail parseLineDetail(JSONObject boardMessage, float scale) throws JSONException {
        JSONObject lineDetail = boardMessage.optJSONObject("line");
        WhiteBoardSocketData.WBMessageLineDetailTemp temp = JsonHelper.fromJson(lineDetail.toString(),
                WhiteBoardSocketData.WBMessageLineDetailTemp.class);

        ArrayList<Point> temPoints = new ArrayList<>();
        if (temp.points != null) {
            for (WhiteBoardSocketData.PointTemp c : temp.points) {
                // Coordinates are truncated to int here and truncated again after scaling. For
                // example, x 10.7 becomes 10, and with scale 1.5 it ends as 15.
                Point imgPoint = new Point((int)(c.x), (int)(c.y));
                temPoints.add(imgPoint);
            }
        }
        WhiteBoardSocketData.WBMessageLineDetail tempDetail = new WhiteBoardSocketData.WBMessageLineDetail(temPoints, temp.color, temp.width);
        tempDetail.setEraser(temp.eraser);
        tempDetail.width *= scale;
        for (Point point : tempDetail.points) {
            point.x = (int) (point.x * scale);
            point.y = (int) (point.y * scale);
        }
        return tempDetail;
    }

    /**
     * Returns null when the message has no txt object. Otherwise the rectangle and font size are
     * multiplied by scale.
     */
    public static WhiteBoardSocketData.WBMessageTextDetail parseTextDetail(JSONObject boardMessage, float scale) throws JSONException {
        JSONObject txtObject = boardMessage.optJSONObject("txt");
        WhiteBoardSocketData.WBMessageTextDetail textDetail = null;
        if (txtObject != null) {
            textDetail = JsonHelper.fromJson(txtObject.toString(), WhiteBoardSocketData.WBMessageTextDetail.class);
            textDetail.rect.x = textDetail.rect.x * scale;
            textDetail.rect.y = textDetail.rect.y * scale;
            textDetail.rect.w = textDetail.rect.w * scale;
            textDetail.rect.h = textDetail.rect.h * scale;
            textDetail.fontsize *= scale;
        }
        return textDetail;
    }

    /**
     * Returns null when the message has no image object. Only the rectangle is scaled.
     */
    public static WhiteBoardSocketData.WBMessageImageDetail parseImageDetail(JSONObject boardMessage, float scale) throws JSONException {

        JSONObject imageObject = boardMessage.optJSONObject("image");
        WhiteBoardSocketData.WBMessageImageDetail imageDetail = null;
        if (imageObject != null) {
            imageDetail = JsonHelper.fromJson(imageObject.toString(), WhiteBoardSocketData.WBMessageImageDetail.class);
            // 定位参数按缩放比例转换
            imageDetail.rect.x = imageDetail.rect.x * scale;
            imageDetail.rect.y = imageDetail.rect.y * scale;
            imageDetail.rect.w = imageDetail.rect.w * scale;
            imageDetail.rect.h = imageDetail.rect.h * scale;

        }
        return imageDetail;
    }

    private static boolean isClearOperation(JSONObject boardMessage) throws JSONException {
        // optInt gives 0 when operation is missing, so only an explicit code 1 counts as a clear.
        int operation = boardMessage.optInt("operation");
        return operation == 1 ? true : false;
    }

    private static List<Integer> getOrCreateList(HashMap<Integer, List<Integer>> maps, int key) {
        List<Integer> list = maps.get(key);
        if (list == null) {
            list = new ArrayList<>();
            maps.put(key, list);
        }
        return list;
    }

    /**
     * 宽满足屏幕的比例最小，则以屏幕宽度为准，画板高度自适应；否则以屏幕高度为准，画板宽度自适应。
     */
    public static float computeScale(int originWidth, int originHeight) {
        float wScale, hScale;
        // This local shadows the static scale field, which this method never writes.
        float scale;
        // The smaller ratio wins so the whole board fits on screen. For example, a 1080x1920
        // screen and a 3840x2160 board give wScale 0.28125 and hScale about 0.889. The result is
        // scale 0.28125, screenWidth 1080 and screenHeight 607.5.
        if (originWidth > 0 && originHeight > 0) {
            wScale = LeshangxueApplication.screenWidth * 1.0f / originWidth;
            hScale = LeshangxueApplication.screenHeight * 1.0f / originHeight;
            if (wScale <= hScale) {
                scale = wScale;
                // 以屏幕宽度为准，画板高度自适应
                screenWidth = LeshangxueApplication.screenWidth;
                screenHeight = LeshangxueApplication.screenWidth * (originHeight * 1.0f / originWidth);
            } else {
                scale = hScale;
                // 以屏幕高度为准，画板宽度自适应
                screenWidth = LeshangxueApplication.screenHeight * (originWidth * 1.0f / originHeight);
                screenHeight = LeshangxueApplication.screenHeight;
            }
        } else {
            // Non-positive sizes fall back to a 3840x2160 board. The recursion ends after one step
            // because those sizes are positive.
            scale = computeScale(3840, 2160);
        }
        return scale;
    }
}
