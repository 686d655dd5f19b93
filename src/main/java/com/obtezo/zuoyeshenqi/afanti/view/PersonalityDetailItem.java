/*
 * Inflates its row layout straight into this RelativeLayout and keeps the label, value and arrow
 * views found in it, so every setter works on those children. The stored state is separate from
 * the shown text: setValue alone leaves it unchanged.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * One row of the profile screen: a label, its value and an arrow when the row can be edited.
 */
public class PersonalityDetailItem extends RelativeLayout {

    private final TextView keyView;
    private final TextView valueView;
    private final ImageView arrowView;
    /**
     * Stays -1 until setValueWithState is called; the row only holds it for whoever reads
     * getState.
     */
    private int state = -1;

    public PersonalityDetailItem(Context context) {
        this(context, null);
    }

    public PersonalityDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_personality_detail_item, this);
        keyView = (TextView) findViewById(R.id.personality_item_key);
        valueView = (TextView) findViewById(R.id.personality_item_value);
        arrowView = (ImageView) findViewById(R.id.personality_item_arrow);
    }

    public void setKey(String key) {
        keyView.setText(key);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /** Shows the value; the state is the number stored for this field, -1 when none. */
    public void setValueWithState(String value, int state) {
        this.state = state;
        setValue(value);
    }

    public int getState() {
        return state;
    }

    public void hideArrow() {
        // GONE removes the arrow from the layout, not just from sight.
        arrowView.setVisibility(View.GONE);
    }
}
