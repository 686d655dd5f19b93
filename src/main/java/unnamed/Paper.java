/*
 * Data holder for a listed paper, with static parsers that build instances from JSON using opt
 * lookups, so absent fields become empty strings rather than errors.
 */
package unnamed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Paper {
    public String paperId;
    public String title;
    public String summary;
    public List<String> tags = new ArrayList<>();
    public String url;

    @Nullable
    public static List<Paper> parsePapers(JSONArray papersJSON) {
        List<Paper> papers = null;
        if (papersJSON != null) {
            papers = new ArrayList<>();
            for (int i = 0; i < papersJSON.length(); i++) {
                Paper paper = Paper.parsePaper(papersJSON.optJSONObject(i));
                if (paper != null) {
                    papers.add(paper);
                }
            }
        }
        return papers;
    }


    @Nullable
    public static Paper parsePaper(JSONObject paperJSON) {
        Paper paper = null;
        if (paperJSON != null) {
            paper = new Paper();
            paper.paperId = paperJSON.optString("paper_id", "");
            paper.title = paperJSON.optString("title", "");
            // The summary field is filled from the abstract key.
            paper.summary = paperJSON.optString("abstract", "");
            JSONArray tags = paperJSON.optJSONArray("tags");
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    // Null or empty tag entries are dropped, so tags holds only non-empty strings.
                    String tag = tags.optString(i, "");
                    if (!TextUtils.isEmpty(tag)) {
                        paper.tags.add(tag);
                    }
                }
            }
            paper.url = paperJSON.optString("url", "");
        }
        return paper;
    }
}
