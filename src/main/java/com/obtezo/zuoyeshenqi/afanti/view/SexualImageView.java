/*
 * Maps an exact gender string to one of two drawables and shows the view, or hides it with GONE
 * for any other value, including null, which never throws because equals is called on the literal.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

/**
 * Shows the male or female mark for a user's gender text ("男" / "女"); hidden when it is neither.
 */
public class SexualImageView extends ImageView {

    public SexualImageView(Context context) {
        super(context);
    }

    public SexualImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSexual(String sexual) {
        if ("男".equals(sexual)) {
            setImageResource(R.drawable.ui_sex_male);
            setVisibility(VISIBLE);
        } else if ("女".equals(sexual)) {
            setImageResource(R.drawable.ui_sex_female);
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
