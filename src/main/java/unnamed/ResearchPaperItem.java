/*
 * Parses one research-paper entry from JSON into Chinese and English titles, an abstract, a tag
 * list and a url, besides the paper id and type given to CompositionInfo. MixedListAdapter shows
 * it as a paper row.
 */
package unnamed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResearchPaperItem extends CompositionInfo {
    public String titleCn;
    public String titleEn;
    /**
     * Starts empty rather than null, so a parsed item without tags still gives an empty list to
     * iterate.
     */
    public List<String> tags = new ArrayList<>();
    public String url;
    public String abstractText;

    public ResearchPaperItem(String paperId, int type) {
        super(paperId, type);
    }

    /**
     * Returns null only for null input; without a content object every string stays null.
     */
    @Nullable
    public static ResearchPaperItem fromJson(JSONObject src) {
        ResearchPaperItem result = null;
        if (src != null) {
            String paperId = src.optString("paper_id", "");
            int type = src.optInt("type", 0);
            result = new ResearchPaperItem(paperId, type);
            JSONObject content = src.optJSONObject("content");
            if (content != null) {
                result.titleCn = content.optString("title_cn", "");
                result.titleEn = content.optString("title_en", "");
                result.abstractText = content.optString("abstract", "");
                JSONArray tags = content.optJSONArray("tags");
                if (tags != null) {
                    for (int i = 0; i < tags.length(); i++) {
                        String tag = tags.optString(i, "");
                        // Tag entries that are absent or empty are skipped, so three entries with
                        // one empty string give two tags.
                        if (!TextUtils.isEmpty(tag)) {
                            result.tags.add(tag);
                        }
                    }
                }
                result.url = content.optString("url", "");
            }
        }
        return result;
    }

}
