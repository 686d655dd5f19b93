/*
 * Draws a rounded button whose look depends on an integer state: a flat color fill for idle,
 * paused, cancelled and complete, a secondary-color fill for failed and disabled, and, during
 * progress, a hard-edged two-color fill that splits both the background and the text at the
 * current progress. updateProgressText drives progress: it sets the label and a target, and a
 * lazily built 500 ms animator moves progress toward that target, redrawing each frame. onDraw
 * paints the background and then the text. drawBackground computes progressFraction, which
 * drawText reads, so that order matters. SavedState carries state, progress truncated to an int,
 * and the text across instance-state save and restore.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import unnamed.AppStyleable;

public class AnimDownloadProgressButton extends TextView{

    /**
     * Values are only compared for equality in the draw switches. A value outside 0 to 6 matches
     * no case, so neither the background nor the text is drawn.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_CANCELLED = 5;
    public static final int STATE_DISABLED = 6;

    /**
     * The current state, one of the {@code STATE_*} constants.
     */
    private int state;

    /**
     * Radius of the button corners
     */
    private float buttonRadius;

    /**
     * The color of the unfilled part of the progress bar and of the
     * {@link #STATE_FAILED} and {@link #STATE_DISABLED} states. The default value is light gray.
     */
    private int secondaryColor;

    /**
     * The 'normal state' color for the button. The default value is a blue(#6699FF).
     */
    private int color;

    /**
     * The text color over the unfilled part of the progress bar when the button is in
     * the {@link #STATE_PROGRESS} state. The default value is the button color.
     */
    private int textColor;

    /**
     * The text color over the filled part of the progress bar and in all other states.
     * The default value is white.
     */
    private int textCoverColor;

    /**
     * The text size in pixels.
     */
    private float textSize = 38f;
    private String url;
    private long fileSize;

    /**
     * The current progress. It is -1 until {@link #init()} sets it to 0.
     */
    private float progress = -1;

    /**
     * Both get the same value from the fade animator on each frame, running from 0 to 20.
     */
    private float fadeOffsetX;
    private float fadeOffsetY;
    /**
     * The value the progress animator converges on. Only in-range updateProgressText calls set it.
     */
    private float targetProgress;

    /**
     * progress divided by maxProgress. drawBackground recomputes it only in STATE_PROGRESS, and
     * drawText reads it in the same state, so the background must be drawn before the text.
     * Example: progress 40 with max 100 gives 0.4.
     */
    private float progressFraction;

    /**
     * Bounds checked by updateProgressText; init sets them to 100 and 0. Drawing divides by
     * maxProgress alone, so minProgress does not shift the fill.
     */
    private int maxProgress;
    private int minProgress;

    /**
     * Groups the cover-alpha and fade animators to play together. It is built in initAnimators.
     */
    private AnimatorSet animatorSet;
    /**
     * Null until the first in-range updateProgressText call creates it through initAnimators.
     */
    private ValueAnimator progressAnimator;

    /**
     * A paint object that is reused through out the class.
     */
    private Paint backgroundPaint;
    /**
     * Shared by every text-drawing case, each of which sets its color before drawing.
     */
    private volatile Paint textPaint;
    /**
     * Their color and alpha are driven by the cover-alpha animator. Their text size is fixed at 50
     * whatever textSize holds.
     */
    private Paint leftCoverPaint;
    private Paint rightCoverPaint;

    /**
     * A {@link CharSequence} that holds the text drawn on the button
     */
    private CharSequence currentText;

    /**
     * Rebuilt on every drawBackground call, inset 2 px from each edge of the measured size.
     */
    private RectF buttonRect;
    private LinearGradient backgroundGradient;
    private LinearGradient textGradient;

    private Context context;

    /**
     * Passes null attributes, so every styled value falls back to its default.
     */
    public AnimDownloadProgressButton(Context context) {
        this(context, null);
    }

    public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the fields stay unset. onDraw also skips drawing there, so the
        // unset paints are never used.
        if (isInEditMode()) return;

        this.context = context;
        // Attributes must be read before init, because init copies textSize into textPaint.
        initAttributes(context, attrs);
        init();
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        // Indices 0 to 5 are positions in the styleable array. Each getter's second argument is
        // used when the attribute is absent.
        TypedArray attr = context.obtainStyledAttributes(attributeSet, AppStyleable.ViewStyleable.AnimDownloadProgressButton);

        color = attr.getColor(1, Color.parseColor("#6699ff"));
        secondaryColor = attr.getColor(2, Color.LTGRAY);
        // The view has not been measured yet, so this default works out to 0. drawBackground later
        // replaces a 0 radius with half the measured height.
        buttonRadius = attr.getFloat(0, getMeasuredHeight()/2);
        // The default is the color read just above, so color must be read first.
        textColor = attr.getColor(3, color);
        textCoverColor = attr.getColor(4, Color.WHITE);
        textSize = attr.getDimension(5, 38);
        attr.recycle();
    }

    private void init() {
        maxProgress = 100;
        minProgress = 0;
        // Replaces the -1 field default, so progress starts at 0.
        progress = 0f;

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        // On API 11 and up the view is drawn through a software layer, with textPaint as the
        // layer's paint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
        }

        leftCoverPaint = new Paint();
        leftCoverPaint.setAntiAlias(true);
        leftCoverPaint.setTextSize(50);

        rightCoverPaint = new Paint();
        rightCoverPaint.setAntiAlias(true);
        rightCoverPaint.setTextSize(50);

        state = STATE_IDLE;
        invalidate();
    }

    /**
     * Only stores the values. Nothing here redraws or starts work, and only url has a getter.
     */
    public void setDownloadInfo(String url, long fileSize) {
        this.url = url;
        this.fileSize = fileSize;
    }

    /**
     * Builds three animators: a looping 0 to 20 fade offset, a looping 0 to 1243 value that drives
     * the cover paint alphas (both grouped in animatorSet), and the one-shot 0 to 1
     * progressAnimator used by updateProgressText.
     */
    private void initAnimators() {
        final ValueAnimator fadeAnimator;
        fadeAnimator = ObjectAnimator.ofFloat(new float[]{0, 20});
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                fadeOffsetX = fadeOffsetY = (Float) updatedAnimation.getAnimatedValue();
                invalidate();
            }
        });
        fadeAnimator.setDuration(1243);
        // 1 and -1 are ValueAnimator.RESTART and INFINITE: each loop starts again from the first
        // value, and the loop never stops on its own.
        fadeAnimator.setRepeatMode(1);
        fadeAnimator.setRepeatCount(-1);

        final ValueAnimator colorAnimator = ValueAnimator.ofInt(new int[]{0, 1243}).setDuration(1243);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                // Reads the captured colorAnimator, which is the same object as updatedAnimation.
                int curentValue = (Integer) colorAnimator.getAnimatedValue();
                int leftCoverAlpha = getLeftCoverAlpha(curentValue);
                int rightCoverAlpha = getRightCoverAlpha(curentValue);
                // setColor replaces the alpha with the color's own alpha, so the computed alphas
                // must be applied after it.
                leftCoverPaint.setColor(textCoverColor);
                rightCoverPaint.setColor(textCoverColor);
                leftCoverPaint.setAlpha(leftCoverAlpha);
                rightCoverPaint.setAlpha(rightCoverAlpha);
            }
        });
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both covers begin each run fully transparent.
                leftCoverPaint.setAlpha(0);
                rightCoverPaint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorAnimator.setRepeatMode(1);
        colorAnimator.setRepeatCount(-1);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(colorAnimator, fadeAnimator);

        progressAnimator = ValueAnimator.ofFloat(new float[]{0f, 1f}).setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                float valueChange = 0;
                valueChange = (Float) updatedAnimation.getAnimatedValue();
                // Each frame closes the given fraction of the remaining gap. Example: progress 0
                // and target 50; a frame value of 0.1 gives 5, then a frame value of 0.3 gives 5 +
                // 0.3 × 45 = 18.5. The final value of 1 lands progress exactly on the target.
                progress += valueChange * (targetProgress - progress);
                invalidate();
            }
        });
    }

    /**
     * Piecewise ramp: alpha rises from 0 to 255 over 0 to 83, holds at 255 until 1000, falls back
     * to 0 by 1083, and stays 0 until 1243. Example: 41 gives (int)(255 / 83.0 × 41) = 125, and
     * 1041 gives (int)(-255 / 83.0 × (1041 - 1083)) = 129. Values outside 0 to 1243 keep 255.
     */
    private int getRightCoverAlpha(int curentValue) {
        int rightCoverAlpha = 255;
        if (0 <= curentValue && curentValue <= 83) {
            rightCoverAlpha = (int) (255 / 83.0 * curentValue);
        } else if (83 < curentValue && curentValue <= 1000) {
            rightCoverAlpha = 255;
        } else if (1000 < curentValue && curentValue <= 1083) {
            rightCoverAlpha = (int) (255 / (-83.0) * (curentValue - 1083));
        } else if (1083 < curentValue && curentValue <= 1243) {
            rightCoverAlpha = 0;
        }
        return rightCoverAlpha;
    }

    /**
     * Same ramp shape as the right cover, shifted by 160: 0 up to 160, rising to 255 by 243, held
     * until 1160, falling to 0 at 1243. Example: 200 gives (int)(255 / 83.0 × 40) = 122. Values
     * outside 0 to 1243 keep 255.
     */
    private int getLeftCoverAlpha(int curentValue) {
        int leftCoverAlpha = 255;
        if (0 <= curentValue && curentValue <= 160) {
            leftCoverAlpha = 0;
        } else if (160 < curentValue && curentValue <= 243) {
            leftCoverAlpha = (int) (255 / 83.0 * (curentValue - 160));
        } else if (243 < curentValue && curentValue <= 1160) {
            leftCoverAlpha = 255;
        } else if (1160 < curentValue && curentValue <= 1243) {
            leftCoverAlpha = (int) (255 / (-83.0) * (curentValue - 1243));
        }
        return leftCoverAlpha;
    }

    private ValueAnimator createAnimator(int startDelay, final Paint paint, int startAlpha, int endAlpha, int duration) {
        return new ValueAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!isInEditMode()) {
            drawContent(canvas);
        }
    }

    private void drawContent(Canvas canvas) {
        drawBackground(canvas);
        drawText(canvas);
    }

    private void drawBackground(Canvas canvas) {

        //Calculate what part of the button would be visible using the current progress.
        buttonRect = new RectF();
        // A radius of 0, including the unmeasured default, is replaced once by half the measured
        // height. It is then kept, so later height changes do not update it.
        if (buttonRadius == 0f) {
            buttonRadius = getMeasuredHeight()/2;
        }
        buttonRect.left = 2;
        buttonRect.top = 2;
        buttonRect.right = getMeasuredWidth() - 2;
        buttonRect.bottom = getMeasuredHeight() - 2;

        switch (state) {
            case STATE_IDLE:
            case STATE_PAUSED:
            case STATE_CANCELLED:
                // backgroundPaint is shared with STATE_PROGRESS, which leaves a gradient on it. A
                // shader takes precedence over the paint color, so the shader must be cleared for
                // the flat fill.
                if(backgroundPaint.getShader() != null){
                    backgroundPaint.setShader(null);
                }
                backgroundPaint.setColor(color);
                canvas.drawRoundRect(buttonRect, buttonRadius, buttonRadius, backgroundPaint);
                break;
            case STATE_COMPLETE:
                backgroundPaint.setShader(null);
                backgroundPaint.setColor(color);
                canvas.drawRoundRect(buttonRect, buttonRadius, buttonRadius, backgroundPaint);
                break;
            case STATE_DISABLED:
            case STATE_FAILED:
                backgroundPaint.setShader(null);
                backgroundPaint.setColor(secondaryColor);
                canvas.drawRoundRect(buttonRect, buttonRadius, buttonRadius, backgroundPaint);
                break;
            case STATE_PROGRESS:
                // Example: progress 40 of 100 gives 0.4, and with a width of 500 the color edge
                // sits at x = 200.
                progressFraction = progress/(maxProgress + 0f);
                // Two stops 0.001 apart make a hard edge instead of a blend: CLAMP extends color
                // left of the first stop and secondaryColor right of the second. The gradient
                // spans the full measured width, not the inset rect.
                backgroundGradient = new LinearGradient(
                        0,
                        0,
                        getMeasuredWidth(),
                        0,
                        new int[]{color, secondaryColor},
                        new float[]{progressFraction, progressFraction + 0.001f},
                        Shader.TileMode.CLAMP);
                backgroundPaint.setColor(color);
                backgroundPaint.setShader(backgroundGradient);
                canvas.drawRoundRect(buttonRect, buttonRadius, buttonRadius, backgroundPaint);
                break;
            default:
                break;
        }

    }

    /**
     * 要显示的文本文字
     * @param canvas
     */
    private void drawText(Canvas canvas) {
        // Baseline that centers the glyphs vertically. Ascent is negative, so subtracting the
        // average of descent and ascent moves the baseline below the middle by about half the
        // glyph height.
        float textStartHeight = canvas.getHeight() / 2 - (textPaint.descent() / 2 + textPaint.ascent()/2);
        // A null text becomes an empty string, so measureText and drawText never receive null.
        if(currentText == null) {
            currentText = "";
        }
        float currentTextLength = textPaint.measureText(currentText.toString());

        switch (state) {
            case STATE_IDLE:
            case STATE_PAUSED:
            case STATE_CANCELLED:
                textPaint.setShader(null);
                textPaint.setColor(textCoverColor);
                canvas.drawText(currentText.toString(),(getMeasuredWidth() - currentTextLength) / 2,textStartHeight, textPaint);
                break;
            case STATE_COMPLETE:
                textPaint.setColor(textCoverColor);
                canvas.drawText(currentText.toString(),(getMeasuredWidth() - currentTextLength) / 2,textStartHeight, textPaint);
                break;
            case STATE_PROGRESS:
                //Draw text two colors based on progress
                float progressPosition = (getMeasuredWidth() * progressFraction);
                float textLeftLimit = getMeasuredWidth()/2 - currentTextLength/2;
                float textRightLimit = getMeasuredWidth()/2 + currentTextLength/2;
                // Equals (progressPosition - textLeftLimit) / currentTextLength, the progress
                // point as a fraction of the text width. Example: width 500, text 100 wide,
                // progressFraction 0.5 gives position 250, limits 200 and 300, and fraction (50 -
                // 250 + 250) / 100 = 0.5.
                float fraction = (currentTextLength/2 - getMeasuredWidth()/2 + progressPosition)/currentTextLength;
                // When progress has not reached the text, the whole text uses textCoverColor. The
                // branch past textRightLimit also uses textCoverColor, so only an edge inside the
                // text splits the color.
                if (progressPosition <= textLeftLimit) {
                    textPaint.setShader(null);
                    textPaint.setColor(textCoverColor);
                } else if (textLeftLimit < progressPosition && progressPosition <= textRightLimit){
                    // Hard-edged split over the text's own span: textCoverColor left of the
                    // progress point, textColor right of it.
                    textGradient = new LinearGradient(
                            (getMeasuredWidth() - currentTextLength)/2,
                            0,
                            (getMeasuredWidth() + currentTextLength)/2,
                            0,
                            new int[]{textCoverColor, textColor},
                            new float[]{fraction, fraction + 0.001f},
                            Shader.TileMode.CLAMP);
                    textPaint.setColor(textCoverColor);
                    textPaint.setShader(textGradient);
                }else {
                    textPaint.setShader(null);
                    textPaint.setColor(textCoverColor);
                }
                canvas.drawText(currentText.toString(),(getMeasuredWidth() - currentTextLength) / 2,textStartHeight, textPaint);
                break;
            case STATE_FAILED:
            case STATE_DISABLED:
                textPaint.setColor(textCoverColor);
                canvas.drawText(currentText.toString(),(getMeasuredWidth() - currentTextLength) / 2,textStartHeight, textPaint);
                break;
        }


    }

    public int getState() {
        return state;
    }

    /**
     * Redraws only when the state actually changes. No animation is started, and progress is kept.
     */
    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            invalidate();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Redraws at once. The next updateProgressText call overwrites this text.
     */
    public void setCurrentText(CharSequence text) {
        this.currentText = text;
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void updateProgressText(String title, float currentProgress) {
        // An in-range value sets the target and the text, then animates progress toward the
        // target. (int) truncates, so 42.9 shows as 42.
        if (currentProgress >= minProgress && currentProgress <= maxProgress) {
            this.currentText = title + getResources().getString(R.string.download, (int)currentProgress);
            targetProgress = currentProgress;
            // The animators are built on the first in-range call. Starting the 0 to 1 run makes
            // progress ease from its current value toward the new target.
            if (progressAnimator == null) {
                initAnimators();
            }
            progressAnimator.start();
        } else if (currentProgress < minProgress) {
            progress = 0f;
        } else if(currentProgress > maxProgress) {
            // Above the maximum, progress is set to 100 rather than maxProgress, and the text
            // shows 100.
            progress = 100f;
            this.currentText = title + getResources().getString(R.string.download, (int)progress);
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Sets progress directly, with no animation and no range check. A running progress animator
     * keeps pulling the value toward targetProgress.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void reset() {
        
    }

    public float getButtonRadius() {
        return buttonRadius;
    }

    /**
     * No redraw is requested; the new radius applies on the next draw.
     */
    public void setButtonRadius(float buttonRadius) {
        this.buttonRadius = buttonRadius;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Stores only the color used for the unfilled side of the progress text. It does not call
     * super, so TextView's own text color is unchanged, and no redraw is requested.
     */
    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextCoverColor() {
        return textCoverColor;
    }

    public void setTextCoverColor(int textCoverColor) {
        this.textCoverColor = textCoverColor;
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    /*
     * Here is all the persistence related functionality for the button.
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the object built by onSaveInstanceState. progress comes back as a whole number,
        // and targetProgress is not restored.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.state = savedState.savedState;
        this.progress = savedState.savedProgress;
        this.currentText = savedState.savedText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The cast truncates progress, so 42.7 is saved as 42. A null text is saved as an empty
        // string.
        return new SavedState(superState, (int)this.progress, this.state, currentText == null ? "" : currentText.toString());
    }

    /**
     * Holds progress, state and text alongside the superclass state.
     */
    public static class SavedState extends BaseSavedState
    {
        private int savedProgress;
        private int savedState;
        private String savedText;

        public SavedState(Parcelable parcelable, int savedProgress, int savedState, String savedText) {
            super(parcelable);
            this.savedProgress = savedProgress;
            this.savedState = savedState;
            this.savedText = savedText;
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads the fields in the same order writeToParcel writes them, so the two methods
            // must change together.
            savedProgress = in.readInt();
            savedState = in.readInt();
            savedText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedProgress);
            out.writeInt(savedState);
            out.writeString(savedText);
        }

        /**
         * Parcelable rebuilds instances from a parcel through this static field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
