/*
 * A follow button inflated from a layout, made of an icon and a text label. Its style is read once
 * from attribute 0 and picks the background, as well as the icon and text colour that setState
 * applies. setState maps a relation code to the icon and label: 1 or 3 show "关注", 2 shows "已关注", 4
 * shows "互相关注". setEnabled(false) swaps in a progress label, and setEnabled(true) re-applies the
 * stored code. The constructor must find the child views before readAttributes and
 * updateBackground run.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.AppStyleable;

public class FollowImageButton extends LinearLayout {
    private static final int STYLE_WHITE = 0;
    private static final int STYLE_BLUE = 1;
    /**
     * Kept so readAttributes can obtain the styled attributes.
     */
    private Context context;
    private ImageView icon;
    private TextView text;
    /**
     * Stays 0 (STYLE_WHITE) when the attribute is absent. Any value other than STYLE_BLUE uses the
     * white look.
     */
    private int followStyle;
    /**
     * The last code passed to setState, reused by setEnabled. It stays 0 until setState is called.
     */
    private int state;

    public FollowImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.follow_image_button, this);
        icon = (ImageView) findViewById(R.id.iv_follow_icon);
        text = (TextView) findViewById(R.id.tv_follow_text);
        readAttributes(attrs);
        updateBackground();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                AppStyleable.ViewStyleable.FollowImageButton);
        if (a.hasValue(0)) {
            followStyle = a.getInteger(0, STYLE_WHITE);
        }
        a.recycle();
    }

    private void updateBackground() {
        if (followStyle == STYLE_BLUE) {
            setBackgroundResource(R.drawable.shape_follow_bg_blue);
        } else {
            setBackgroundResource(R.drawable.shape_follow_bg_white);
        }
    }


    /**
     * The code is stored even when it is unknown. An unknown code returns false and leaves the
     * icon and text as they were.
     */
    public boolean setState(int state) {
        this.state = state;
        boolean valid = true;
        switch (state) {
            case 1:
            case 3:
                if (followStyle == STYLE_BLUE) {
                    icon.setImageResource(R.drawable.selector_fanslist_follow);
                    text.setTextColor(0xFF0099DD);
                    text.setText("  关注  ");
                } else {
                    icon.setImageResource(R.drawable.selector_relation_follow);
                    text.setTextColor(0xFFFFFFFF);
                    text.setText("  关注  ");
                }
                break;
            case 2:
                if (followStyle == STYLE_BLUE) {
                    icon.setImageResource(R.drawable.selector_fanslist_has_followed);
                    text.setTextColor(0xFF0099DD);
                    text.setText("已关注");
                } else {
                    icon.setImageResource(R.drawable.selector_relation_followed);
                    text.setTextColor(0xFFFFFFFF);
                    text.setText("已关注");
                }
                break;
            case 4:
                if (followStyle == STYLE_BLUE) {
                    icon.setImageResource(R.drawable.selector_fanslist_each_follow);
                    text.setTextColor(0xFF0099DD);
                    text.setText("互相关注");
                } else {
                    icon.setImageResource(R.drawable.selector_relation_follow_each);
                    text.setTextColor(0xFFFFFFFF);
                    text.setText("互相关注");
                }
                break;
            default:
                valid = false;
                break;
        }
        return valid;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // While disabled, codes 1 and 3 show "关注中" and codes 2 and 4 show "取消中". Any other code
        // leaves the label unchanged.
        if (!enabled) {
            if (state == 1 || state == 3) {
                text.setText("关注中");
            } else if (state == 2 || state == 4) {
                text.setText("取消中");
            }
        }
        if (enabled) {
            // Re-enabling restores the normal icon and label for the stored code.
            setState(state);
        }
    }
}
