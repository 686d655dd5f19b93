/*
 * Turns the English composition list JSON into items. parseList reads each object's type field,
 * hands the object to that type's subclass parser, and keeps the non-null results in array order.
 * fromJsonArray is the same call under another name.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the English composition lists: its id and its type, which decides the item class
 * (1 a composition, 2 a template, 3 a collectable proverb).
 */
public class CompositionInfo {

    public static final int TYPE_PAPER = 1;
    public static final int TYPE_TEMPLATE = 2;
    public static final int TYPE_PROVERB = 3;

    public String id;
    public int type;

    public CompositionInfo(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public static List<CompositionInfo> fromJsonArray(JSONArray array) {
        return parseList(array);
    }

    /**
     * @return the items of the array; entries of an unknown type are skipped, a null array gives an
     * empty list.
     */
    public static List<CompositionInfo> parseList(JSONArray array) {
        List<CompositionInfo> items = new ArrayList<CompositionInfo>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that aren't JSON objects, such as strings or nulls in the array, are
            // skipped.
            if (json == null) {
                continue;
            }
            CompositionInfo item;
            // A missing or non-numeric type reads as 0 and falls to default, so that entry is
            // dropped. A numeric string such as "2" still counts as a template.
            switch (json.optInt("type", 0)) {
                case TYPE_PAPER:
                    item = ResearchPaperItem.fromJson(json);
                    break;
                case TYPE_TEMPLATE:
                    item = TemplateItem.fromJson(json);
                    break;
                case TYPE_PROVERB:
                    item = CollectableItem.fromJson(json);
                    break;
                default:
                    item = null;
            }
            // An entry is also dropped when its subclass parser returns null.
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
