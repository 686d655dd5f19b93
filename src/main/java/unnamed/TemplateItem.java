/*
 * Parses one template entry from JSON into a title, an abstract and a url, besides the paper id
 * and type given to CompositionInfo; MixedListAdapter shows its title and abstract.
 */
package unnamed;

import org.json.JSONObject;

public class TemplateItem extends CompositionInfo {
    public String title;
    public String abstractText;
    public String url;

    public TemplateItem(String paperId, int type) {
        super(paperId, type);
    }

    /**
     * Returns null for null input; a missing content object leaves all three strings null.
     */
    public static TemplateItem fromJson(JSONObject src) {
        TemplateItem result = null;
        if (src != null) {
            String paperId = src.optString("paper_id", "");
            int type = src.optInt("type", 0);
            result = new TemplateItem(paperId, type);
            JSONObject content = src.optJSONObject("content");
            if (content != null) {
                result.title = content.optString("title", "");
                result.abstractText = content.optString("abstract", "");
                result.url = content.optString("url", "");
            }
        }
        return result;
    }

}
