/*
 * Builds a title bar from an inflated layout with a back button, a title, and a right slot that
 * shows either text or an icon. Styled attributes read at construction set the background, back
 * icon, title color and title size. Each right-slot setter records which kind is showing in
 * rightMode and then calls updateTitleWidth. That method caps the title's width by the mode, so a
 * long title ends in an ellipsis instead of running under the right item.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.AppStyleable;
import unnamed.ScreenUtils;

public class CustomActionBarView extends LinearLayout {

    private ImageView backButton;
    private TextView titleView;
    private ImageView rightIconView;
    private TextView rightTextView;
    private String title;
    private Context context;
    private String rightText;
    private View statusBarView;


    private int backgroundRes;
    private int titleColorRes;
    private int backIconRes;
    private int rightIconRes;
    private int titleTextSize;
    /**
     * Set only by the right-slot setters and read only by updateTitleWidth.
     */
    private int rightMode = 0; // 0: 没右侧icon，1：右侧是text， 2是右侧是图片

    public CustomActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating first matters because initViews looks up the child views that this layout adds
        // to this bar.
        inflater.inflate(R.layout.custom_action_bar, this);

        // readAttributes must run before initViews, which applies the resource fields it fills.
        readAttributes(context, attrs);
        initViews();
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            updateTitleWidth();
        }
    }

    /**
     * Hides the icon so that only the text occupies the right slot, then switches to mode 1 so the
     * title cap accounts for the text's length.
     */
    public void setRightText(String rightText) {
        if (rightTextView != null) {
            if (rightIconView != null) {
                rightIconView.setVisibility(View.GONE);
            }
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(rightText);
            rightMode = 1;
            updateTitleWidth();
        }
    }

    public void setRightTextColor(String textColor) {
        if (rightTextView != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as a color name it does not know or a bad hex string.
            rightTextView.setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * Accepts only resources whose type is drawable; any other type is ignored and leaves the
     * right slot unchanged. An ID that does not exist makes getResourceTypeName throw
     * Resources.NotFoundException.
     */
    public void setRightIcon(int res) {
        if (TextUtils.equals(context.getResources().getResourceTypeName(res), "drawable")) {
            if (rightIconView != null) {
                if (rightTextView != null) {
                    rightTextView.setVisibility(View.GONE);
                }
                rightIconView.setVisibility(View.VISIBLE);
                rightIconView.setImageResource(res);
                rightMode = 2;
                updateTitleWidth();
            }
        }
    }

    /**
     * Same switch to icon mode as setRightIcon, but takes a bitmap and does no resource-type
     * check.
     */
    public void setRightIconBitmap(Bitmap bitmap) {
        if (rightIconView != null) {
            if (rightTextView != null) {
                rightTextView.setVisibility(View.GONE);
            }
            rightIconView.setVisibility(View.VISIBLE);
            rightIconView.setImageBitmap(bitmap);
            rightMode = 2;
            updateTitleWidth();
        }
    }


    /**
     * Caps the title by what sits on the right. In mode 0 the cap is the screen width minus
     * dipToPx(55). In mode 2 it is the screen width minus dipToPx(88). In mode 1 the text width is
     * estimated as character count times text size in pixels. For example, if dipToPx(56) is 168
     * and "Done" is set at a 45px text size, the cap is the screen width minus 168 minus 180.
     */
    public void updateTitleWidth() {
        switch (rightMode) {
            case 0:
                titleView.setMaxWidth(ScreenUtils.getScreenWidth(context) - ScreenUtils.dipToPx(55, context));
                break;
            case 1:
                if (rightTextView != null && rightTextView.getText() != null) {
                    int textWidth = (int) (rightTextView.getText().toString().length() * rightTextView.getTextSize());
                    titleView.setMaxWidth(ScreenUtils.getScreenWidth(context) - ScreenUtils.dipToPx(56, context) - textWidth);
                }
                break;
            case 2:
                titleView.setMaxWidth(ScreenUtils.getScreenWidth(context) - ScreenUtils.dipToPx(88, context));
                break;
        }
        // Runs in every mode; a mode outside 0 to 2 leaves the current cap unchanged.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setBackOnClickListener(OnClickListener listener) {
        if (backButton != null) {
            backButton.setOnClickListener(listener);
        }
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    /**
     * Gives both right views the same listener, so a tap on whichever one is visible triggers it.
     */
    public void setRight1ItemOnClickListener(OnClickListener listener) {
        if (rightIconView != null) {
            rightIconView.setOnClickListener(listener);
        }
        if (rightTextView != null) {
            rightTextView.setOnClickListener(listener);
        }
    }

    /**
     * Reads by position in the AppStyleable array, and index 2 is not read. The size default of 16
     * is in raw pixels, because getDimensionPixelSize returns its default without converting it.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                AppStyleable.ViewStyleable.CustomActionBarView);

        backgroundRes = typedArray.getResourceId(0, 0);
        backIconRes = typedArray.getResourceId(1, R.drawable.back_arrow);
        titleColorRes = typedArray.getResourceId(3, 0);
        titleTextSize = typedArray.getDimensionPixelSize(4, 16);

        typedArray.recycle();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        rightIconView = (ImageView) findViewById(R.id.ivRightIcon);
        rightTextView = (TextView) findViewById(R.id.tvRightText);
        statusBarView = findViewById(R.id.statusbar_customactionbar);

        initBackground();
        setBackIcon(backButton);
        applyTitleStyle(titleView);
    }

    /**
     * A resource of another type, such as mipmap, leaves the background untouched. Only an unset
     * or non-positive ID falls back to the default action bar color.
     */
    private void initBackground() {
        if (backgroundRes > 0) {
            String typeName = context.getResources().getResourceTypeName(backgroundRes);
            if (TextUtils.equals(typeName, "drawable")) {
                Drawable background = context.getResources().getDrawable(backgroundRes);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(background);
                } else {
                    setBackgroundDrawable(background);
                }
            } else if (TextUtils.equals(typeName, "color")) {
                setBackgroundColor(context.getResources().getColor(backgroundRes));
            }
        } else {
            setBackgroundColor(context.getResources().getColor(R.color.skin_normal_action_bar_background));
        }
    }

    /**
     * Sets the image only when the resource type is drawable; otherwise the layout's own image
     * stays.
     */
    private void setBackIcon(ImageView backButton) {
        String typeName = context.getResources().getResourceTypeName(backIconRes);
        if (TextUtils.equals(typeName, "drawable")) {
            backButton.setImageResource(backIconRes);
        }
    }

    /**
     * A positive color ID of a non-color type leaves the text color as the layout set it. White
     * applies only when no color attribute was given.
     */
    private void applyTitleStyle(TextView textView) {
        if (titleColorRes > 0) {
            String typeName = context.getResources().getResourceTypeName(titleColorRes);
            if (TextUtils.equals(typeName, "color")) {
                textView.setTextColor(context.getResources().getColor(titleColorRes));
            }
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.white));
        }

        if (titleTextSize > 0) {
            // Applied as pixels because the value came from getDimensionPixelSize.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
    }

    /**
     * Returns the status-bar placeholder from the inflated layout, so callers can size or hide it.
     */
    public View getHoldStatusBarView() {
        return statusBarView;
    }

}
