/*
 * Compound row that shows a condition label next to an arrow icon, in either a normal or a
 * highlighted look. Both constructors inflate the same layout into this view and cache the label
 * and the arrow, so the setters work right after construction. The state methods swap the arrow
 * drawable and the text color but keep no flag, so the last call wins.
 */
package com.obtezo.zuoyeshenqi.afanti.composition;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class ConditionView extends LinearLayout
{

    private TextView conditionName;
    private ImageView ivArrow;

    public ConditionView(Context context)
    {
        super(context);
        initView();
    }

    public ConditionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        // Passing this as root attaches the inflated children directly to this LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_condition, this);
        conditionName = (TextView) findViewById(R.id.tv_condition);
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
    }

    public void setConditionName(String name)
    {
        conditionName.setText(name);
    }

    public String getConditionName()
    {
        return conditionName.getText().toString();
    }

    public void setNormalState()
    {
        ivArrow.setImageResource(R.drawable.jiantou);
        conditionName.setTextColor(Color.parseColor("#2C3544"));
    }

    public void setHighlightState()
    {
        ivArrow.setImageResource(R.drawable.jiantou_h);
        conditionName.setTextColor(Color.parseColor("#4FBE00"));
    }
}
