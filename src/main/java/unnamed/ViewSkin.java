/*
 * Binds one View to its skin attributes, keyed by attribute type, so the view keeps at most one
 * attribute per type, and applyAll applies them all to the view again.
 */
package unnamed;

import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;

import java.util.Collection;
import java.util.Map;

public class ViewSkin {
    // 界面元素
    private View view;
    // 换肤属性
    private Map<SkinAttrType, SkinAttr> attrs;


    public ViewSkin(View view, Map<SkinAttrType, SkinAttr> attrs) {
        this.view = view;
        this.attrs = attrs;
    }

    public View getView() {
        return view;
    }

    public void addAttr(SkinAttr attr) {
        if (attr != null) {
            // A later attribute of the same type replaces the earlier one, so the map given to the
            // constructor must allow put.
            attrs.put(attr.getAttrType(), attr);
        }
    }

    /**
     * 刷新界面换肤属性
     */
    public void applyAll() {
        if (view != null) {
            Collection<SkinAttr> skinAttrs = attrs.values();
            for (SkinAttr att : skinAttrs) {
                att.apply(view);
            }
        }

    }
}
