/*
 * Wraps a circular icon and a badge image in a FrameLayout, filled from the view_vview layout. The
 * icon shows a default drawable taken from the VView styleable attributes, setV turns the badge on
 * or off, and the setters and getters pass straight through to the icon. The view takes every
 * touch for itself, so the icon never receives touches. When measured under an AT_MOST limit, it
 * narrows that limit to the icon bitmap's size plus the icon's margins.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;

import unnamed.AppLog;
import unnamed.AppStyleable;

public class VView extends FrameLayout {

    private Context context;
    private CircleImageView icon;
    private int defaultImageRes;
    private ImageView vBadge;

    /**
     * This constructor reads no attributes, so defaultImageRes stays 0 and the icon keeps whatever
     * image the layout gives it.
     */
    public VView(Context context){
        super(context);
        initViews(context);
    }

    public boolean isIconNull(){
        return icon == null;
    }

    public CircleImageView getIbIcon(){
        return icon;
    }
    public VView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Index 0 of the VView styleable names the default icon drawable, and personality_avator
        // is used when the attribute is absent; the TypedArray must be recycled once it has been
        // read.
        TypedArray tArr = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.VView);
        defaultImageRes = tArr.getResourceId(0, R.drawable.personality_avator);
        tArr.recycle();
        initViews(context);
    }
    public VView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray tArr = context.obtainStyledAttributes(attrs, AppStyleable.ViewStyleable.VView);
        defaultImageRes = tArr.getResourceId(0, R.drawable.personality_avator);
        tArr.recycle();
        initViews(context);
    }

    private void initViews(Context context){
        this.context = context;
        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // root is this view and the lookups below search the inflated children.
        View root = LayoutInflater.from(this.context).inflate(R.layout.view_vview, this);
        // The layout must hold ibVviewIcon as a CircleImageView and ivVviewV as an ImageView,
        // because the casts fail on any other type.
        icon = (CircleImageView)root.findViewById(R.id.ibVviewIcon);
        vBadge = (ImageView)root.findViewById(R.id.ivVviewV);

        // A value of 0 means no resource id, which is the case for the one-argument constructor.
        if (defaultImageRes != 0){
            icon.setImageResource(defaultImageRes);
        }
    }

    /**
     * Returns the same view as getIbIcon.
     */
    public CircleImageView getImageButton(){
        return icon;
    }

    public void setImageResource(int res){
        icon.setImageResource(res);
    }
    public void setImageBitmap(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    public enum V{
        DEFAULT,
        RENZHENG,

    }

    /**
     * Every state except RENZHENG, DEFAULT included, hides the badge with INVISIBLE, so the badge
     * keeps its layout space. A null state throws NullPointerException when the switch runs.
     */
    public void setV(V state){
        switch(state){
            case RENZHENG:
                vBadge.setVisibility(VISIBLE);
                break;
            default:
                vBadge.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Returning true claims every gesture from its first event, so the children get none and the
     * events go to this view's onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }


    /**
     * Under an AT_MOST spec the limit becomes the icon bitmap's size plus the icon's margins, kept
     * within the parent's limit. For example, margins 4 and 4 around a 100px bitmap give AT_MOST
     * 108, or 80 if the parent offered 80. EXACTLY and UNSPECIFIED specs pass through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Logs the incoming spec modes and sizes, with measureModeName turning each mode into
        // readable text.
        AppLog.logError("VView", measureModeName(heightMode)+": "+heightSize +"; "+measureModeName(widthMode)+": "+widthSize);

        // These sizes come from the last layout pass and are 0 before the first one.
        AppLog.logError("VView", "ibIcon:"+ icon.getHeight() + ", " + icon.getWidth());
        AppLog.logError("VView", "padding:"+getPaddingLeft() +", "+getPaddingTop() +", "+getPaddingRight()+","+getPaddingBottom()+";");
        // The cast requires the icon's parent in the layout to be a RelativeLayout; any other
        // params type throws ClassCastException.
        RelativeLayout.LayoutParams ibIconParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
        AppLog.logError("VView", "ibIcon: "+ibIconParams.leftMargin + ", " + ibIconParams.topMargin + ", " + ibIconParams.rightMargin + ", "+ ibIconParams.bottomMargin + ";");
        int iconWidth = 0, iconHeight = 0;
        if (icon.getDrawable() instanceof BitmapDrawable){
            // Only a BitmapDrawable gives a size. With another drawable, no drawable or no bitmap
            // the size counts as 0, leaving only the margins.
            Bitmap iconBmp = ((BitmapDrawable)icon.getDrawable()).getBitmap();
            if (iconBmp != null){
                iconWidth = iconBmp.getWidth();
                iconHeight = iconBmp.getHeight();
                AppLog.logError("VView", "height:" + iconHeight + ";width:" + iconWidth);
            }
        }
        int desireWidth = ibIconParams.leftMargin + iconWidth + ibIconParams.rightMargin;

        int desireHeight = ibIconParams.topMargin + iconHeight + ibIconParams.bottomMargin;

        if (widthMode == MeasureSpec.AT_MOST){
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(desireWidth, widthSize), MeasureSpec.AT_MOST);
        }

        if (heightMode == MeasureSpec.AT_MOST){
            heightMeasureSpec =  MeasureSpec.makeMeasureSpec(Math.min(desireHeight, heightSize), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Turns a MeasureSpec mode into its name for the log lines, and returns "UNKNOWN" for any
     * other value.
     */
    private String measureModeName(int mode){
        String name;
        switch(mode){
            case MeasureSpec.EXACTLY:
                name = "EXACTLY";
                break;
            case MeasureSpec.AT_MOST:
                name = "AT_MOST";
                break;
            case MeasureSpec.UNSPECIFIED:
                name = "UNSPECIFIED";
                break;
            default:
                name = "UNKNOWN";
        }
        return name;
    }

    /**
     * For a desired 120 under AT_MOST 100 this gives 100 with MEASURED_STATE_TOO_SMALL set, and
     * under AT_MOST 150 it gives 120. EXACTLY always yields the spec size. The state bits of the
     * child that pass MEASURED_STATE_MASK are ORed into the result.
     */
    private int resolveSize(int desiredSize, int spec, int childMeasuredState){
        int result = desiredSize;
        int measureSpecMode = MeasureSpec.getMode(spec);
        int measureSpecSize = MeasureSpec.getSize(spec);
        switch (measureSpecMode){
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                if (measureSpecSize < desiredSize){
                    result = measureSpecSize | MEASURED_STATE_TOO_SMALL;
                }
                else{
                    result = desiredSize;
                }
                break;
            case MeasureSpec.EXACTLY:
                result = measureSpecSize;
        }
        return result | (childMeasuredState & MEASURED_STATE_MASK);
    }

}
