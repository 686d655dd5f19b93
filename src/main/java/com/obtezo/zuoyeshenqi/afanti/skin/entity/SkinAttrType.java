/*
 * Each constant holds the attribute name used to match layout attributes (getAttrType) and its own
 * apply, which looks up a resource by name in the current skin resources and sets it on the view.
 * All three follow the same steps: get the skin wrapper, stop if it is absent or the view is the
 * wrong kind, and set the value only when the lookup returns non-null.
 */
package com.obtezo.zuoyeshenqi.afanti.skin.entity;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ResourceManager;
import unnamed.SkinManager;

/**
 * The view attributes a skin can change, each named as in layout XML, and how a skin resource
 * is set on the view for it. Nothing is set while no skin resources are loaded.
 */
public enum SkinAttrType {

    BACKGROUND("background") {
        @Override
        public void apply(View view, String resName) {
            ResourceManager resources = SkinManager.getInstance().getSkinWrapper();
            if (resources == null) {
                return;
            }
            Drawable drawable = resources.getDrawable2(resName);
            // A name with no match in the skin leaves the view's current background as it is.
            if (drawable != null) {
                view.setBackgroundDrawable(drawable);
            }
        }
    },

    SRC("src") {
        @Override
        public void apply(View view, String resName) {
            ResourceManager resources = SkinManager.getInstance().getSkinWrapper();
            // A view that is not an ImageView is skipped silently, so a src attribute on another
            // kind of view has no effect.
            if (resources == null || !(view instanceof ImageView)) {
                return;
            }
            Drawable drawable = resources.getDrawable2(resName);
            if (drawable != null) {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    },

    TEXT_COLOR("textColor") {
        @Override
        public void apply(View view, String resName) {
            ResourceManager resources = SkinManager.getInstance().getSkinWrapper();
            // As with SRC, a view of the wrong class is ignored instead of causing an error.
            if (resources == null || !(view instanceof TextView)) {
                return;
            }
            ColorStateList colors = resources.getColorStateList2(resName);
            if (colors != null) {
                ((TextView) view).setTextColor(colors);
            }
        }
    };

    private final String attrType;

    SkinAttrType(String attrType) {
        this.attrType = attrType;
    }

    public String getAttrType() {
        return attrType;
    }

    /**
     * Each implementation must cope with a missing skin and a missing resource, and leaves the
     * view unchanged in both cases.
     */
    public abstract void apply(View view, String resName);
}
