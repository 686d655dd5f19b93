/*
 * A flash control inflated from a layout, holding a flash check box and a slide-out panel with an
 * auto-flash check box, a tip and a background. The arrow button toggles between collapsed and
 * expanded. expand and collapse each start three kinds of animation together: an ObjectAnimator on
 * the arrow's translationX, a fade of the auto background, and slide animations on the tip and the
 * auto-flash box. The collapsed flag makes repeated calls to either method no-ops. The auto-flash
 * state and the flash icon start from the saved "FLASH_MODE_AUTO" preference.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.AppPreferences;
import android.animation.ObjectAnimator;

public class FlashTorchView extends LinearLayout {
    private CheckBox flashCheck;
    private ImageView maskView;
    private TextView tipsView;
    private CheckBox autoFlashCheck;
    private ImageButton arrowButton;
    private ImageView autoBackground;
    private LinearLayout autoTipsLayout;
    /**
     * Starts true, so the first arrow tap expands.
     */
    private boolean collapsed = true;
    private long animDuration = 100;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Set by the arrow tap just before expand and cleared when the fade-in ends. This way only
     * expansions started through the public expand() show the auto-flash tips.
     */
    private boolean skipTips = false;

    public FlashTorchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.flash_torch_button, this);
        flashCheck = (CheckBox) findViewById(R.id.cbFlash);
        maskView = (ImageView) findViewById(R.id.ivCBFlashMask);
        tipsView = (TextView) findViewById(R.id.tvTips);
        autoFlashCheck = (CheckBox) findViewById(R.id.cbAutoFlash);
        arrowButton = (ImageButton) findViewById(R.id.ivFlashArrow);
        autoBackground = (ImageView) findViewById(R.id.ivFlashAutoBackground);
        autoTipsLayout = (LinearLayout) findViewById(R.id.llAutoFlashTips);
        /* Set flash mode based on the saved preferences */
        boolean autoFlashMode = AppPreferences.getInstance().getBoolean("FLASH_MODE_AUTO",false);
        autoFlashCheck.setChecked(autoFlashMode);
        setFlashIcon(autoFlashMode);
        bindArrowClick();
    }

    private void bindArrowClick() {
        arrowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (collapsed) {
                    // Set before expand() because expand's fade listener reads it only when the
                    // animation ends.
                    skipTips = true;
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    /**
     * Slides 304 px to the left to collapse, or back from -304 to 0 to expand. fillAfter keeps the
     * view at the end offset after the animation. View animations do not move the views' layout
     * positions.
     */
    private TranslateAnimation createSlideAnimation(boolean collapse) {
        TranslateAnimation ta;
        if (collapse) {
            ta = new TranslateAnimation(0, -304, 0, 0);
            ta.setDuration(animDuration);
            ta.setFillAfter(true);
            ta.setInterpolator(interpolator);
        } else {
            ta = new TranslateAnimation(-304, 0, 0, 0);
            ta.setDuration(animDuration);
            ta.setFillAfter(true);
            ta.setInterpolator(interpolator);
        }
        return ta;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Distance the arrow travels, taken from current screen positions: the background's width
     * minus the arrow's offset from the background's left edge. With the background at x=100 and
     * 300 wide and the arrow at x=150, the step is 300 - 50 = 250. Screen positions include any
     * translationX already applied to the arrow.
     */
    private float getMoveStep() {
        int[] locations = new int[2];
        autoBackground.getLocationOnScreen(locations);
        float x1 = locations[0];
        arrowButton.getLocationOnScreen(locations);
        float x2 = locations[0];
        return autoBackground.getWidth() - (x2 - x1);
    }

    public void collapse() {
        if (!collapsed) {
            collapsed = true;

            ObjectAnimator arrowAnim = ObjectAnimator.ofFloat(arrowButton, "translationX",
                    new float[]{getMoveStep(), 0});
            arrowAnim.setDuration(animDuration);
            arrowAnim.setInterpolator(interpolator);
            arrowAnim.start();

            AlphaAnimation aa = new AlphaAnimation(1, 0);
            aa.setDuration(animDuration);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The tips disappear as soon as the fade-out starts, rather than fading with
                    // the background.
                    if (autoTipsLayout.getVisibility() == VISIBLE) {
                        autoTipsLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the mask that expand sets when its fade-in starts.
                    maskView.setBackgroundResource(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            aa.setFillAfter(true);
            autoBackground.startAnimation(aa);

            tipsView.startAnimation(createSlideAnimation(true));
            autoFlashCheck.startAnimation(createSlideAnimation(true));
            // The slide moves the box only visually, so it is made unclickable to stop taps on its
            // unmoved layout area while collapsed.
            autoFlashCheck.setClickable(false);
        }
    }

    public void expand() {
        if (collapsed) {
            collapsed = false;

            ObjectAnimator arrowAnim = ObjectAnimator.ofFloat(arrowButton, "translationX",
                    new float[]{0, getMoveStep()});
            arrowAnim.setDuration(animDuration);
            arrowAnim.setInterpolator(interpolator);
            arrowAnim.start();

            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(animDuration);
            aa.setFillAfter(true);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The half-transparent circular mask is shown for the whole time the panel is
                    // open.
                    maskView.setBackgroundResource(R.drawable.circular_mask_fifty_percent_alpha);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Tips appear only when expand was not triggered by the arrow tap.
                    if (!skipTips) {
                        autoTipsLayout.setVisibility(View.VISIBLE);
                    }
                    skipTips = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            autoBackground.startAnimation(aa);

            tipsView.startAnimation(createSlideAnimation(false));
            autoFlashCheck.startAnimation(createSlideAnimation(false));
            // Re-enables taps that collapse turned off.
            autoFlashCheck.setClickable(true);
        }
    }

    /**
     * Chooses the auto or the plain flash selector as the check box background. The constructor
     * calls it with the saved preference.
     */
    public void setFlashIcon(boolean autoMode){
        if (autoMode){
            flashCheck.setBackgroundResource(R.drawable.selector_flash_torch_auto);
        }else {
            flashCheck.setBackgroundResource(R.drawable.selector_flash_torch);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
