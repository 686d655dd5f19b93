/*
 * Holds one crop rectangle: its id, border color and paint, four edges with their nine handles, an
 * active flag, and a second set of crop bounds. toJson writes the edge coordinates. fromJson reads
 * them back into the edges, and parseInfo reads them into a new CropBox instead. applyInfo fills
 * only the separate crop bounds returned by getLeft and the other getters, not the edges. Every
 * constructor calls initPaint, and fromJson and applyInfo rely on the paint already existing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *每个截图框
 */

public class CropWindow {
    /**
     * Owner of the window list. bringToFront delegates to it.
     */
    private CropWindowManager manager;

    private int windowId = 0;

    private CropEdges edges = new CropEdges();
    /**
     * This must follow the edges field, because the CropHandles constructor reads getEdges(), and
     * fields are initialized in declaration order.
     */
    private CropHandles handles = new CropHandles(this);

    /**
     * The value is ARGB, so alpha 0x99 gives semi-transparent white. The constructors that take no
     * color keep this value.
     */
    private int borderColor = 0x99FFFFFF;
    private Paint paint;


    //active当前焦点
    private boolean active = false;
    /**
     * These bounds are separate from the edges. They are set only by applyInfo and the CropBox
     * constructor.
     */
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom = -1;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True after the CropBox constructor. applyInfo sets it from whether the top bound is the -1
     * value.
     */
    private boolean customBounds = false;

    /**
     * On a JSONException the error is logged, and the object is returned holding only the keys
     * added before the failure.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, windowId);
            json.put(KEY_BORDER_COLOR, borderColor);
            json.put(KEY_LEFT, edges.left.getCoordinate());
            json.put(KEY_TOP, edges.top.getCoordinate());
            json.put(KEY_RIGHT, edges.right.getCoordinate());
            json.put(KEY_BOTTOM, edges.bottom.getCoordinate());
        } catch (JSONException e) {
            Log.e("croper", "EachCroper's getContent. error:" + e);
        }
        return json;
    }


    /**
     * Returns null if the text is not JSON, or if any key is missing or fails to parse.
     * Coordinates are read as strings and parsed, so numeric values written by toJson are
     * accepted.
     */
    public static CropBox parseInfo(String info) {
        CropBox result = null;
        try {
            JSONObject json = new JSONObject(info);
            int id = json.getInt(KEY_ID);
            int borderColor = json.getInt(KEY_BORDER_COLOR);
            float left = Float.parseFloat(json.getString(KEY_LEFT));
            float top = Float.parseFloat(json.getString(KEY_TOP));
            float right = Float.parseFloat(json.getString(KEY_RIGHT));
            float bottom = Float.parseFloat(json.getString(KEY_BOTTOM));
            result = new CropBox(id, borderColor, left, top, right, bottom);

        } catch (Exception e) {
            Log.e("croper", "EachCroper's getContentCover. error:" + e);
        }
        return result;
    }

    /**
     * Fields are updated one by one, so a failure partway through leaves the earlier fields
     * changed and the rest untouched.
     */
    public void fromJson(String info) {
        try {
            JSONObject json = new JSONObject(info);
            windowId = json.getInt(KEY_ID);
            borderColor = json.getInt(KEY_BORDER_COLOR);
            paint.setColor(borderColor);
            edges.left.setCoordinate(Float.parseFloat(json.getString(KEY_LEFT)));
            edges.top.setCoordinate(Float.parseFloat(json.getString(KEY_TOP)));
            edges.right.setCoordinate(Float.parseFloat(json.getString(KEY_RIGHT)));
            edges.bottom.setCoordinate(Float.parseFloat(json.getString(KEY_BOTTOM)));

        } catch (Exception e) {
            Log.e("croper", "EachCroper's setContent. error:" + e);
        }
    }

    public void applyInfo(CropBox info) {
        this.windowId = info.getId();
        this.borderColor = info.getBorderColor();
        this.paint.setColor(this.borderColor);
        this.cropTop = info.getTop();
        this.cropLeft = info.getLeft();
        this.cropRight = info.getRight();
        this.cropBottom = info.getBottom();
        // A top value within 0.0001 of -1 counts as no custom bounds. A top of -1.00005 gives
        // false, and a top of 0 gives true.
        this.customBounds = Math.abs(this.cropTop - -1.0f) > 0.0001;
    }

    private static final String KEY_ID = "ID";
    private static final String KEY_LEFT = "LEFT";
    private static final String KEY_TOP = "TOP";
    private static final String KEY_RIGHT = "RIGHT";
    private static final String KEY_BOTTOM = "BOTTOM";
    /**
     * toJson, fromJson and parseInfo all share this key text, so changing it stops saved JSON from
     * loading.
     */
    private static final String KEY_BORDER_COLOR = "BORDERCORLOR";


    public CropWindow(int id, int borderColor, CropWindowManager manager, Context context) {
        this.windowId = id;
        this.borderColor = borderColor;
        this.manager = manager;
        initPaint(context);
    }

    public CropWindow(int id, CropWindowManager manager, Context context) {
        this.windowId = id;
        this.manager = manager;
        initPaint(context);
    }

    /**
     *
     * 构造函数的重载
     */
    public CropWindow(CropBox content, CropWindowManager manager, Context context) {
        this.windowId = content.getId();
        this.borderColor = content.getBorderColor();
        this.edges.left.setCoordinate(content.getLeft());
        this.edges.top.setCoordinate(content.getTop());
        this.edges.right.setCoordinate(content.getRight());
        this.edges.bottom.setCoordinate(content.getBottom());
        this.cropLeft = content.getLeft();
        this.cropTop = content.getTop();
        this.cropRight = content.getRight();
        this.cropBottom = content.getBottom();
        this.customBounds = true;
        this.manager = manager;
        initPaint(context);
    }

    public void bringToFront() {
        manager.moveToFront(this);
    }

    public CropEdges getEdges() {
        return edges;
    }

    public CropHandles getHandles() {
        return handles;
    }

    public int getId() {
        return windowId;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    private void initPaint(Context context) {
        paint = CropPaints.newBorderPaint(context);
        paint.setColor(borderColor);
    }

    public Paint getPaint() {
        return paint;
    }

    public float getLeft() {
        return cropLeft;
    }

    public float getRight() {
        return cropRight;
    }

    public float getTop() {
        return cropTop;
    }

    public float getBottom() {
        return cropBottom;
    }

    public boolean isCustomBounds() {
        return customBounds;
    }
}
