/*
 * Shows a full-screen ring countdown before a practice session. An AnimatorSet drives a
 * CountdownDrawable for five seconds: the arc's progress goes from 1 to 0 while the displayed
 * number goes from 3 to 0. When the animation ends normally, PracticeActivity starts with the same
 * extras and this screen finishes. The back key and onDestroy cancel the animator, and a flag in
 * its listener then stops that hand-off.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import unnamed.Logger;

public class CountdownActivity extends BackActionBarActivity {

    private ImageView countdownView;
    private CountdownDrawable countdownDrawable;
    private Bundle bundle;
    private Animator animator;
    private final static String logTag = "CountdownActivity *** ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The intent must carry extras, because getString is called on the bundle here and the
        // bundle is later forwarded unchanged to PracticeActivity.
        bundle = getIntent().getExtras();
        Logger.logWarning(logTag, "Bundle test : " + bundle.getString("SUBJECT"));

        countdownView = (ImageView) findViewById(R.id.ivCountdown);
        // The ring width comes from a dimension resource, and the drawable starts by showing 3.
        countdownDrawable = new CountdownDrawable(
                getResources().getDimensionPixelSize(R.dimen.drawable_ring_size),
                getResources().getColor(R.color.dark_grey),
                getResources().getColor(R.color.brightly_grey),
                getResources().getColor(R.color.holo_green_light),
                3,
                getResources().getColor(R.color.red)
        );
        countdownView.setImageDrawable(countdownDrawable);

        if (animator != null) {
            animator.cancel();
        }
        countdownView.setVisibility(View.VISIBLE);
        animator = createAnimator();
        animator.start();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_countdown;
    }

    private Animator createAnimator(){
        AnimatorSet animatorSet = new AnimatorSet();

        // property names must match the drawable's getters and setters
        ObjectAnimator angleAnimator = ObjectAnimator.ofFloat(countdownDrawable,
                "progress", new float[]{1f, 0});
        // Both animators run for 5 s with linear timing, so the arc and the number finish
        // together.
        angleAnimator.setDuration(5 * 1000);
        angleAnimator.setInterpolator(new LinearInterpolator());
        angleAnimator.addListener(new Animator.AnimatorListener() {
            // Cancelling an Animator also ends it, so onAnimationEnd follows onAnimationCancel.
            // Without this flag, a back press would still launch PracticeActivity.
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (canceled) {
                    return;
                }
                countdownView.setVisibility(View.GONE);
                Intent intent = new Intent(CountdownActivity.this,PracticeActivity.class);
                intent.putExtras(bundle);
                CountdownActivity.this.startActivity(intent);
                CountdownActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // IntEvaluator truncates 3-3f for fraction f. So 3 shows only at the start, then 2, 1 and
        // 0 each show for about 1.67 s of the 5 s.
        ObjectAnimator numberAnimator = ObjectAnimator.ofInt(countdownDrawable,
                "showNumber", new int[]{3, 0});
        numberAnimator.setDuration(5 * 1000);
        numberAnimator.setInterpolator(new LinearInterpolator());

        // Both values are set on the same drawable, and each setter calls invalidateSelf.
        animatorSet.playTogether(angleAnimator, numberAnimator);
        return animatorSet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // animator is always set by onCreate before keys arrive. Cancelling first keeps
                // the listener from opening PracticeActivity.
                animator.cancel();
                this.finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels so no end callback tries to start PracticeActivity after destruction.
        if (animator != null) {
            animator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Draws a thin outer circle, a filled inner circle with the current number centred in it, and
     * a thick arc whose length follows progress.
     */
    public class CountdownDrawable extends Drawable {
        /**
         * A negative sweep makes drawArc go counter-clockwise, so progress 1 draws a full ring.
         */
        private final static int FULL_CIRCLE = -360;
        private Paint paint = new Paint();
        private RectF rectF = new RectF();
        private int ringWidth;
        private int outerColor;
        /**
         * In degrees, from 0 to -360.
         */
        private float sweepAngle;
        private int number;
        private int fillColor;
        private int arcColor;
        private int textColor;

        public CountdownDrawable(int ringWidth, int outerColor,
                                 int fillColor, int arcColor, int number, int textColor) {
            this.outerColor = outerColor;
            this.fillColor = fillColor;
            this.ringWidth = ringWidth;
            this.arcColor = arcColor;
            this.number = number;
            this.textColor = textColor;
        }

        @Override
        public void draw(Canvas canvas) {

            int shortSide;
            float x0, y0;
            float radius;
            float innerRadius;

            Rect bounds = getBounds();
            // shortSide holds the shorter side of the bounds. For 400x300 it is 300, so radius =
            // 150*0.75*0.937 ≈ 105.4 and innerRadius = 150*0.75*0.75 ≈ 84.4. The integer halving
            // comes first, so 301 also yields 150.
            shortSide = bounds.height() > bounds.width() ? bounds.width() : bounds.height();

            float factor = 0.75f;

            radius = shortSide / 2 * factor * 0.937f;
            innerRadius = (shortSide / 2) * factor * 0.75f;

            // x0 and y0 place a square of side 2*radius centred in the bounds, measured from 0
            // rather than from bounds.left and bounds.top. For a 400x300 area with radius about
            // 105.4, they are about 94.6 and 44.6.
            x0 = (bounds.width() - radius * 2) / 2;
            y0 = (bounds.height() - radius * 2) / 2;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(outerColor);

            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), innerRadius, paint);

            // The text size is 1.5 times innerRadius, about 126.6 for the 400x300 example.
            paint.setTextSize(innerRadius * 2 * factor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(textColor);
            float x = bounds.centerX();
            // ascent is negative and descent positive, so subtracting their average moves the
            // baseline to centre the glyphs vertically.
            float y = bounds.centerY() - ((paint.descent() + paint.ascent()) / 2);
            canvas.drawText(Integer.toString(number), x, y, paint);

            // A stroke is centred on its path, so insetting the oval by half the ring width keeps
            // the thick arc inside the 2*radius square.
            int half = ringWidth / 2;
            paint.setColor(arcColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            rectF.set(x0 + half, y0 + half, x0 + radius * 2 - half, y0 + radius * 2 - half);
            // Android measures angles clockwise from three o'clock, so 89 degrees starts near the
            // bottom and the negative sweep runs counter-clockwise.
            canvas.drawArc(rectF, 89, sweepAngle, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        public float getProgress(){
            return sweepAngle / FULL_CIRCLE;
        }

        /**
         * Progress 0.5 gives a sweep of -180, a half ring; invalidateSelf redraws on every
         * animation frame.
         */
        public void setProgress(float value){
            sweepAngle = FULL_CIRCLE * value;
            invalidateSelf();
        }

        public int getShowNumber(){
            return number;
        }

        public void setShowNumber(int value){
            number = value;
            invalidateSelf();
        }
    }
}
