/*
 * Keeps the class board's shared static state and runs the history sync. startSync or
 * registerListener picks which callback gets the result, and loadWhiteBoard turns on buffering in
 * WBMessageCache and resets to canvas 1. requestSyncData fetches the recorded messages with
 * retries, parseSyncData reassembles split packets and applyMessage stores each drawn item.
 * finishSync ends buffering and reports 1 or 2. All state is static, so a second sync started
 * before the first one ends replaces the first one's callback.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.cache.course.WBPageData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.service.WBMessageOperator;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canvas state of the generation-3 class board (the WhiteBoardDataManager of the older screens):
 * the people in the room, the board scale and fitted size, and the start of the page sync.
 */
public class CanvasUtil {
    /**
     * Set by the working fragment each time its view is created.
     */
    public static boolean isBookingCourse = false;

    /**
     * After calculateScale these hold the fitted board size, which can differ from the screen.
     */
    public static float canvasWidth, canvasHeight;

    /**
     * Shared list of the people in the room; setRoles keeps the caller's list object itself, so
     * later addRole and removeRole calls change that same list.
     */
    private static List<WBProtocolData.Role> roles;

    public static void setRoles(List<WBProtocolData.Role> roles) {
        CanvasUtil.roles = roles;
    }

    /**
     * Creates the list lazily, so callers never receive null.
     */
    public static List<WBProtocolData.Role> getRoles() {
        if (roles == null) {
            roles = new ArrayList<>();
        }
        return roles;
    }

    /**
     * Roles are matched by user_id, ignoring case; a role already present is not added twice.
     */
    public static void addRole(WBProtocolData.Role role) {
        List<WBProtocolData.Role> list = getRoles();
        for (WBProtocolData.Role existing : list) {
            // An existing role with an empty user_id never matches, and a null incoming user_id
            // never matches either, so such roles are always appended.
            if (!TextUtils.isEmpty(existing.user_id) && existing.user_id.equalsIgnoreCase(role.user_id)) {
                return;
            }
        }
        list.add(role);
    }

    public static void removeRole(WBProtocolData.Role role) {
        // Removal goes by List.remove, that is, by Role's equals, and not by the user_id match
        // that addRole uses.
        getRoles().remove(role);
    }

    /**
     * The smaller of the width and height ratios wins, so the whole board fits the screen; the
     * fitted size goes to canvasWidth/canvasHeight. Non-positive sizes fall back to 3840x2160.
     */
    public static float calculateScale(int originWidth, int originHeight) {
        // The fallback recurses once with 3840x2160, so the fitted size always ends up set.
        if (originWidth <= 0 || originHeight <= 0) {
            return calculateScale(3840, 2160);
        }
        float wScale = LeshangxueApplication.screenWidth * 1.0f / originWidth;
        float hScale = LeshangxueApplication.screenHeight * 1.0f / originHeight;
        // For example, a 2400x1080 screen with a 3840x2160 board gives wScale 0.625 and hScale
        // 0.5. The height branch wins, canvasHeight is 1080, canvasWidth is 1080 x 1.778 = 1920,
        // and 0.5 is returned.
        if (wScale <= hScale) {
            // With a 1920x1080 screen and the same board, both scales are 0.5; the tie takes this
            // branch and gives 1920x1080.
            canvasWidth = LeshangxueApplication.screenWidth;
            canvasHeight = LeshangxueApplication.screenWidth * (originHeight * 1.0f / originWidth);
            return wScale;
        }
        canvasWidth = LeshangxueApplication.screenHeight * (originWidth * 1.0f / originHeight);
        canvasHeight = LeshangxueApplication.screenHeight;
        return hScale;
    }

    /**
     * Clears the roles and the fitted size; the page store is cleared by WBMessageCache.clear().
     */
    public static void clear() {
        if (roles != null) {
            roles.clear();
        }
        canvasWidth = 0;
        canvasHeight = 0;
    }

    public static WBPageData getPageData(int canvasId) {
        return WBMessageCache.getPage(canvasId);
    }

    public static int getCurrentPageKey() {
        return WBMessageCache.getCurrentCanvasId();
    }

    private static CourseCallback courseCallback;
    private static WBBoardCallback boardCallback;
    private static int retryCount = 0;

    /**
     * Replays the class's recorded messages into the page store; the result (1 reloaded, 2
     * failed) goes to the callback. Content arriving meanwhile is buffered and merged at the end.
     */
    public static void startSync(int recordId, CourseCallback callback) {
        courseCallback = callback;
        // Setting one callback clears the other, so only the caller of the latest sync hears the
        // result.
        boardCallback = null;
        loadWhiteBoard(recordId);
    }

    public static void registerListener(int recordId, WBBoardCallback callback) {
        boardCallback = callback;
        courseCallback = null;
        loadWhiteBoard(recordId);
    }

    /**
     * The canvas goes back to 1 and the retry counter to 0 before the first request, so a reload
     * starts from page 1 with the full retry budget.
     */
    private static void loadWhiteBoard(int recordId) {
        // Buffering is switched on before any request goes out, so nothing that arrives while the
        // request is pending reaches the store ahead of the replay.
        WBMessageCache.buffering = true;
        WBMessageCache.switchCanvas(1);
        retryCount = 0;
        requestSyncData(recordId);
    }

    private static void requestSyncData(final int recordId) {
        WBNetWorkManager.getInstance().cacheTutorRecord(recordId, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // The first request plus two retries gives three attempts in all.
                if (retryCount == 2) {
                    finishSync(2);
                } else {
                    retryCount++;
                    requestSyncData(recordId);
                }
            }

            @Override
            public void onSuccess(String response) {
                parseSyncData(response);
            }
        });
    }

    /**
     * Each item's value is a relayed "message" action whose packets are grouped by begin id,
     * merged in arrival order and applied; a group with missing packets is skipped.
     */
    private static void parseSyncData(String content) {
        // An empty body, or a status other than 0 in the response's meta part, fails the sync
        // without adding anything to the page store.
        if (TextUtils.isEmpty(content) || ResponseDecoder.parseMeta(content).getStatus() != 0) {
            finishSync(2);
            return;
        }
        try {
            JSONObject syncObject = new JSONObject(ResponseDecoder.getData(content));
            JSONArray items = syncObject.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject value = items.optJSONObject(i).optJSONObject("value");
                if (value == null || !"message".equalsIgnoreCase(value.optString("action"))) {
                    continue;
                }
                JSONArray messages = value.optJSONArray("message");
                // Groups are keyed by begin id. beginIds keeps the order in which each group first
                // appeared, since the HashMap keeps no order.
                HashMap<Integer, WBMessageOperator.SplitMessage> groups = new HashMap<>();
                List<Integer> beginIds = new ArrayList<>();
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject packetJson = messages.optJSONObject(j);
                    WBProtocolData.WBSocketDataUdpMessage packet = new WBProtocolData.WBSocketDataUdpMessage(
                            packetJson.optString("sender_id"), packetJson.optString("message"), packetJson.optInt("packet_id"),
                            packetJson.optInt("begin_id"), packetJson.optInt("end_id"));
                    WBMessageOperator.SplitMessage group = groups.get(packet.getBeginId());
                    if (group == null) {
                        List<WBProtocolData.WBSocketDataUdpMessage> list = new ArrayList<>();
                        list.add(packet);
                        groups.put(packet.getBeginId(), new WBMessageOperator.SplitMessage(packet.begin_id,
                                packet.end_id, packet.getPackageCount(), list));
                        beginIds.add(packet.getBeginId());
                    } else if (!group.isReady()) {
                        group.addPacket(packet);
                    }
                }
                for (int k = 0; k < beginIds.size(); k++) {
                    try {
                        // Only the last group of this item passes true, so the canvas shown
                        // follows the final message of each item, and a later item overrides an
                        // earlier one.
                        applyMessage(k == beginIds.size() - 1, groups.get(beginIds.get(k)).merge());
                    } catch (WBMessageOperator.UnReadyMessageException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from any item, including one thrown by applyMessage, ends the whole
            // sync with result 2. Later items are left unapplied, while earlier items stay in the
            // store.
            finishSync(2);
            return;
        }
        finishSync(1);
    }

    /**
     * Only the last message decides the canvas shown; "cache" messages never move it.
     */
    private static void applyMessage(boolean lastMsg, String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        int canvasId = json.optInt("canvas_id");
        int canvasType = json.optInt("canvas_type");
        String type = json.optString("type");
        // For example, a final message of type line with canvas_id 3 switches to canvas 3 before
        // the line is stored.
        if (lastMsg && !"cache".equalsIgnoreCase(type)) {
            WBMessageCache.switchCanvas(canvasId);
        }
        if ("line".equalsIgnoreCase(type)) {
            WBMessageCache.add(canvasId, WBMessageCache.parseLine(json, WBConfig.scale), canvasType);
        } else if ("txt".equalsIgnoreCase(type)) {
            WBMessageCache.add(canvasId, WBMessageCache.parseText(json, WBConfig.scale), canvasType);
        } else if ("image".equalsIgnoreCase(type)) {
            // Images are stored only for a positive canvas_id, unlike lines and text.
            if (canvasId > 0) {
                WBMessageCache.add(canvasId, WBMessageCache.parseImage(json, WBConfig.scale), canvasType);
            }
        } else if ("operation".equalsIgnoreCase(type)) {
            // Operation 1 empties that canvas, and other operation values are ignored.
            if (json.optInt("operation") == 1) {
                WBMessageCache.clear(canvasId);
            }
        }
    }

    /**
     * Merges what arrived during the sync, ends buffering and reports the result.
     */
    private static void finishSync(int result) {
        // Both callbacks are checked, but startSync and registerListener leave only one of them
        // set, so only one listener is told.
        WBMessageCache.finishSync();
        if (courseCallback != null) {
            courseCallback.onSyncResult(result);
        }
        if (boardCallback != null) {
            boardCallback.onSyncResult(result);
        }
    }
}
