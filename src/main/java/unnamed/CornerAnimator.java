/*
 * Draws four pulsing corner markers over a view. Construction builds the markers and gives each a
 * repeating animator that grows and shrinks its inner and border radii. All animators run in one
 * AnimatorSet, and each update invalidates the view so the markers are redrawn. Callers position
 * the markers with setCorners or setCornerPoints, and control the pulse with start, stop or
 * cancel.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.edmodo.cropper.cropwindow.CornerPoiter;

import java.util.ArrayList;

public class CornerAnimator {
   /**
    * The inner circle radius pulses between these values, and the border radius pulses between the
    * two that follow.
    */
   private static final float CIRCLE_RADIUS_LOW = 15.0F;
   private static final float CIRCLE_RADIUS_MID = 18.0F;
   private static final float BORDER_RADIUS_LOW = 21.0F;
   private static final float BORDER_RADIUS_HIGH = 25.0F;
   /**
    * Distance either side of the center that animateCenter uses as the starting point for each
    * corner.
    */
   private final static float ANGLE_A = 45.0F;
   private final static float ANGLE_B = 45.0F;
   /**
    * One full pulse in milliseconds. The same length is used for every corner.
    */
   private static final long PULSE_DURATION = 900L;
   private static final long SHORT_DURATION = 300L;
   private static final long LONG_DURATION = 600L;
   private static final int CORNER_COUNT = 4;
   private Interpolator decelerateInterpolator;
   private Interpolator secondInterpolator;
   private AnimatorSet animatorSet = new AnimatorSet();
   /**
    * Filled in initAnimations in creation order. setCorners uses index 0 as top-left, 1 as
    * top-right, 2 as bottom-left and 3 as bottom-right.
    */
   private ArrayList<CornerPoiter> corners = new ArrayList<>(4);
   private Context context;
   private View view;

   /**
    * initAnimations runs here, so the four corners exist before any setter that indexes the list.
    */
   public CornerAnimator(Context context, View view) {
      this.context = context;
      this.view = view;
      this.initAnimations();
   }

   public void start() {
      this.animatorSet.start();
   }

   public void stop() {
      this.animatorSet.end();
   }

   private void animateCenter(float left, float top, float right, float bottom, Canvas canvas) {
      // Start points lie ANGLE_A from the center. For left 100 and right 300 the center x is 200,
      // giving 155 and 245.
      float angleALeft = (left + right) / 2.0F - ANGLE_A;
      float angleATop = (top + bottom) / 2.0F - ANGLE_A;
      float angleARight = (left + right) / 2.0F + ANGLE_A;
      float angleABottom = (top + bottom) / 2.0F + ANGLE_A;
      ObjectAnimator.ofFloat(this.corners.get(0), "certerx", new float[]{angleALeft, left});
      ObjectAnimator.ofFloat(this.corners.get(0), "certery", new float[]{angleATop, top});
      ObjectAnimator.ofFloat(this.corners.get(0), "certerx", new float[]{angleARight, right});
      ObjectAnimator.ofFloat(this.corners.get(0), "certery", new float[]{angleATop, top});
      ObjectAnimator.ofFloat(this.corners.get(0), "certerx", new float[]{angleALeft, left});
      ObjectAnimator.ofFloat(this.corners.get(0), "certery", new float[]{angleABottom, bottom});
      ObjectAnimator.ofFloat(this.corners.get(0), "certerx", new float[]{angleARight, right});
      ObjectAnimator.ofFloat(this.corners.get(0), "certery", new float[]{angleABottom, bottom});
   }

   /**
    * Every corner receives the same canvas along with its coordinates.
    */
   public void setCorners(float left, float top, float right, float bottom, Canvas canvas) {
      this.corners.get(0).setCoordinate(left, top, canvas);
      this.corners.get(1).setCoordinate(right, top, canvas);
      this.corners.get(2).setCoordinate(left, bottom, canvas);
      this.corners.get(3).setCoordinate(right, bottom, canvas);
   }

   /**
    * @param canvas  canvas
    * @param corners 点集：[ a1(x), a1(y), b1(x), b1(y) ]
    */
   public void setCornerPoints(Canvas canvas, float... corners) {
      // Values are read as (x, y) pairs. An odd trailing value is dropped, and pairs beyond the
      // number of corners are ignored. For example, five values give two pairs, which set corners
      // 0 and 1.
      int pairCount = corners.length / 2;
      for (int i = 0; i < pairCount && i < this.corners.size(); i++) {
         this.corners.get(i).setCoordinate(corners[i * 2], corners[i * 2 + 1], canvas);
      }
   }

   /**
    * The loop is fixed at four and relies on the four corners that initAnimations creates.
    */
   public void setColor(int color) {
      for (int i = 0; i < 4; ++i) {
         this.corners.get(i).setInnerCircleColor(color);
      }

   }

   private void initAnimations() {
      this.decelerateInterpolator = new DecelerateInterpolator();
      this.secondInterpolator = new DecelerateInterpolator();
      for (int i = 0; i < 4; ++i) {
         CornerPoiter corner = new CornerPoiter(this.context, this.view);
         this.corners.add(corner);
         // The keyframes peak at fraction 0.33 and return to the start value at 1.0. The inner
         // radius therefore goes 15 to 18 in about 297 ms and then back to 15 by 900 ms, while the
         // border radius goes 21 to 25 and back.
         ObjectAnimator effectAnimator = ObjectAnimator.ofPropertyValuesHolder(corner,
                 new PropertyValuesHolder[]{PropertyValuesHolder.ofKeyframe("circlel", new Keyframe[]{Keyframe.ofFloat(0.0F, CIRCLE_RADIUS_LOW), Keyframe.ofFloat(0.33F, CIRCLE_RADIUS_MID), Keyframe.ofFloat(1.0F, CIRCLE_RADIUS_LOW)}),
                         PropertyValuesHolder.ofKeyframe("circleb", new Keyframe[]{Keyframe.ofFloat(0.0F, BORDER_RADIUS_LOW), Keyframe.ofFloat(0.33F, BORDER_RADIUS_HIGH), Keyframe.ofFloat(1.0F, BORDER_RADIUS_LOW)})});
         effectAnimator.setDuration(PULSE_DURATION);
         // A repeat count of -1 is ValueAnimator.INFINITE, so each pulse loops until the set is
         // ended or cancelled.
         effectAnimator.setRepeatCount(-1);
         effectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
               CornerAnimator.this.view.invalidate();
            }
         });
         // Each call adds this corner's animator to the shared set, so after the loop all four
         // pulse together.
         this.animatorSet.playTogether(new Animator[]{effectAnimator});
      }

      // Updates are handled by each corner's update listener, which invalidates the view so the
      // corners are redrawn at their new radii. The start and end hooks do nothing.
      this.animatorSet.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         public void onAnimationUpdate(Animator animation) {
            CornerAnimator.this.view.invalidate();
         }

         @Override
         public void onAnimationEnd(Animator animation) {
         }
      });
   }

   /**
    * cancel stops the set and leaves the radii at their current values. stop uses end, which jumps
    * them to their end values.
    */
   public void cancel() {
      if (this.animatorSet != null) {
         this.animatorSet.cancel();
      }

   }
}
