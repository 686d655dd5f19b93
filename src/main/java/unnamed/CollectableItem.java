/*
 * Holds one collectable entry read from JSON: English and Chinese body text and a collect flag,
 * besides the paper id and type handed to the CompositionInfo constructor.
 */
package unnamed;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CollectableItem extends CompositionInfo {
    public String bodyEn;
    public String bodyCn;
    public int collectStatus;

    public CollectableItem(String paperId, int type) {
        super(paperId, type);
    }

    /**
     * Returns null only for null input; without a content object both bodies stay null and
     * collectStatus stays 0.
     */
    @Nullable
    public static CollectableItem fromJson(JSONObject src) {
        CollectableItem result = null;
        if (src != null) {
            String paperId = src.optString("paper_id", "");
            int type = src.optInt("type", 0);
            result = new CollectableItem(paperId, type);
            JSONObject content = src.optJSONObject("content");
            if (content != null) {
                result.bodyEn = content.optString("body_en", "");
                result.bodyCn = content.optString("body_cn", "");
                result.collectStatus = content.optInt("collect_status", 0);
            }
        }
        return result;
    }

    /**
     * Only the value 1 counts as collected.
     */
    public boolean isCollected() {
        return collectStatus == 1;
    }
}
