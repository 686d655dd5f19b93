/*
 * Extracts skinnable attributes from a view's XML attribute set. parseSkinAttrs walks every
 * attribute and keeps those whose name matches a SkinAttrType. It accepts a value only when it is
 * a numeric resource reference whose entry name starts with "skin_". The result maps each matched
 * type to a SkinAttr holding that entry name.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;

import java.util.HashMap;
import java.util.Map;

public class SkinAttrParser {

    public static Map<SkinAttrType, SkinAttr> parseSkinAttrs(AttributeSet attrs, Context context) {
        Map<SkinAttrType, SkinAttr> viewAttrs = new HashMap<SkinAttrType, SkinAttr>();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            String attrValue = attrs.getAttributeValue(i);

            SkinAttrType attrType = findAttrType(attrName);
            if (attrType == null)
                continue;

            // Literal values and references that are not "@" plus digits fail this check, and "@0"
            // is skipped below. When two attributes share a type, the later match replaces the
            // earlier one.
            if (attrValue.startsWith("@") && attrValue.substring(1).matches("[0-9]+")) {
                int resId = Integer.parseInt(attrValue.substring(1));
                if (resId != 0) {
                    String entryName = context.getResources().getResourceEntryName(resId);
                    if (entryName.startsWith("skin_")) {
                        SkinAttr skinAttr = new SkinAttr(attrType, entryName);
                        viewAttrs.put(attrType, skinAttr);
                    }
                }
            }
        }
        return viewAttrs;
    }

    /**
     * Linear scan over SkinAttrType values; returns null when no type's attribute name equals
     * attrName.
     */
    private static SkinAttrType findAttrType(String attrName) {
        for (SkinAttrType attrType : SkinAttrType.values()) {
            if (attrType.getAttrType().equals(attrName))
                return attrType;
        }
        return null;
    }

    private static SkinAttrType findBackgroundType(String entryName) {
        if (entryName.startsWith("skin_") && entryName.endsWith("background")) {
            return SkinAttrType.BACKGROUND;
        }
        return null;
    }
}
