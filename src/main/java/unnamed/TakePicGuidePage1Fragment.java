/*
 * Runs a second guide page. A phone image rocks left and right while a custom view's three points
 * follow three inset points of that image; then a text view is revealed and a row of buttons fades
 * in. buildAnimations reads the window positions and sizes of the phone and clear views when
 * startGuide is called, so the page must be laid out first, and it returns a new sequential set
 * that startGuide keeps in guideSet. startListener hears the start, end and cancel of that set.
 * endListener hears the fragment transition from onCreateAnimation, and the cancelled flag set by
 * cancelGuide suppresses its stop().
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.view.TakePicUserGuideView;

public class TakePicGuidePage1Fragment extends Fragment {

    private ImageView phoneView;
    private TakePicUserGuideView clearView;
    private TakePicUserGuideView textView;
    private LinearLayout buttonsLayout;
    private Button confirmButton;

    private Controller startListener;
    private Controller endListener;

    private AnimatorSet guideSet;

    private boolean cancelled = false;

    /**
     * Fractions of the phone image's height (top, bottom) and width (left, right) that inset the
     * tracked points from its edges. Example: a 300 px wide, 500 px tall image puts point 1 about
     * 25.8 px right of its left edge and 27.4 px below its top.
     */
    private static final float phoneTopRatio = 0.05479452f;
    private static final float phoneBottomRatio = 0.05479452f;
    private static final float phoneLeftRatio = 0.08611111f;
    private static final float phoneRightRatio = 0.104166664f;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_take_pic_guide_page_1, null);

        phoneView = (ImageView) rootView.findViewById(R.id.takePicGuide1Phone);
        clearView = (TakePicUserGuideView) rootView.findViewById(R.id.takePicUserGuideClearView);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.llTakePicUserGuide2Buttons);
        textView = (TakePicUserGuideView) rootView.findViewById(R.id.takePicUserGuideText2);
        confirmButton = (Button) rootView.findViewById(R.id.btnAlreadyKnown);
        // The click casts the host activity to CameraActivity and calls dismissGuide; any
        // exception, such as a ClassCastException under another host, is caught and ignored.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppLog.logDebug("testGuide", "btn2 click");
                    ((CameraActivity) getActivity()).dismissGuide(v);
                } catch (Exception e) {
                    ;
                }
            }
        });

        // phoneView stays visible, while these three stay hidden until their animators start.
        clearView.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    private AnimatorSet buildAnimations() {
        // Window coordinates let the phone image and clearView be compared even if they sit in
        // different parents; the points are later moved into clearView's local space by
        // subtracting viewX and viewY.
        int[] ivPhoneLoc = new int[2];
        phoneView.getLocationInWindow(ivPhoneLoc);
        int ivPhoneX = ivPhoneLoc[0];
        int ivPhoneY = ivPhoneLoc[1];
        int ivPhoneWidth = phoneView.getWidth();
        int ivPhoneHeight = phoneView.getHeight();

        int[] viewLoc = new int[2];
        clearView.getLocationInWindow(viewLoc);
        final int viewX = viewLoc[0];
        final int viewY = viewLoc[1];
        final int viewWidth = clearView.getWidth();
        final int viewHeight = clearView.getHeight();

        AppLog.logDebug("testGuide", "ivPhoneX/Y:" + ivPhoneX + "/" + ivPhoneY + ", ivPhoneWidth:" + ivPhoneWidth + ", ivPhoneHeight:" + ivPhoneHeight);

        // The rotation centre is the phone image's centre in window coordinates; ivPhoneWidth/2 is
        // integer division, so an odd width of 301 adds 150.
        final float pivotX = 1.0f*ivPhoneX + ivPhoneWidth/2;
        final float pivotY = 1.0f*ivPhoneY + ivPhoneHeight/2;

        // Point 1 is the inset top-left, point 2 the inset top-right and point 3 the inset
        // bottom-left; each dx and dy pair is the offset from that point to the centre, which the
        // update listener rotates.
        final float x1 = ivPhoneX + ivPhoneWidth*phoneLeftRatio;
        final float y1 = ivPhoneY + ivPhoneHeight*phoneTopRatio;

        final float dx1 = pivotX - x1;
        final float dy1 = pivotY - y1;

        final float x2 = ivPhoneX + ivPhoneWidth*(1 - phoneRightRatio);
        final float y2 = ivPhoneY + ivPhoneHeight*phoneTopRatio;

        final float dx2 = pivotX - x2;
        final float dy2 = pivotY - y2;

        final float x3 = ivPhoneX + ivPhoneWidth*phoneLeftRatio;
        final float y3 = ivPhoneY + ivPhoneHeight*(1 - phoneBottomRatio);

        final float dx3 = pivotX - x3;
        final float dy3 = pivotY - y3;

        // Rocks through keyframes of 0, 30, 0, -30 and 0 degrees; at 1000 ms per pass, repeatCount
        // 2 gives three passes, 3000 ms in all.
        ObjectAnimator animatorPhoneRotate = ObjectAnimator.ofFloat(phoneView, "rotation", 0.0f, 30.0f, 0.0f, -30.0f, 0.0f);
        animatorPhoneRotate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Degrees become radians. Each point's offset from the centre, (-dx, -dy), is
                // rotated by f using x' = vx cos - vy sin and y' = vx sin + vy cos. Example: at f
                // = 30 (cos 0.866, sin 0.5), a point 100 px left of the centre (dx 100, dy 0)
                // lands at pivotX - 86.6 and pivotY - 50 before the view offset is subtracted.
                float sinF = (float) Math.sin(f* Math.PI/180);
                float cosF = (float) Math.cos(f* Math.PI/180);

                // rotate the corner points around the phone's center, relative to the clear view
                final float x1After = pivotX - dx1*cosF + dy1*sinF - viewX;
                final float y1After = pivotY - dx1*sinF - dy1*cosF - viewY;

                final float x2After = pivotX - dx2*cosF + dy2*sinF - viewX;
                final float y2After = pivotY - dx2*sinF - dy2*cosF - viewY;

                final float x3After = pivotX - dx3*cosF + dy3*sinF - viewX;
                final float y3After = pivotY - dx3*sinF - dy3*cosF - viewY;

                AppLog.logDebug("testAnimate", "animatorPhoneRotate's f:" + f + ", x1:" + x1After + ", y1:" + y1After
                + ", x2:" + x2After + ", y2:" + y2After + ", x3:" + x3After + ", y3:" + y3After + "\n");
                clearView.setX1(x1After);
                clearView.setY1(y1After);
                clearView.setX2(x2After);
                clearView.setY2(y2After);
                clearView.setX3(x3After);
                clearView.setY3(y3After);

                // Redraws the clear view each frame so it shows the moved points.
                clearView.invalidate();
            }
        });
        animatorPhoneRotate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // At angle 0, sin is 0 and cos is 1, so each point is just its unrotated position
                // minus the clear view's origin. Setting the points before making the view visible
                // keeps its first frame from showing old values.
                float sinF = (float) Math.sin(0* Math.PI/180);
                float cosF = (float) Math.cos(0* Math.PI/180);

                final float x1After = pivotX - dx1*cosF + dy1*sinF - viewX;
                final float y1After = pivotY - dx1*sinF - dy1*cosF - viewY;

                final float x2After = pivotX - dx2*cosF + dy2*sinF - viewX;
                final float y2After = pivotY - dx2*sinF - dy2*cosF - viewY;

                final float x3After = pivotX - dx3*cosF + dy3*sinF - viewX;
                final float y3After = pivotY - dx3*sinF - dy3*cosF - viewY;

                clearView.setX1(x1After);
                clearView.setY1(y1After);
                clearView.setX2(x2After);
                clearView.setY2(y2After);
                clearView.setX3(x3After);
                clearView.setY3(y3After);

                clearView.setVisibility(View.VISIBLE);

                clearView.invalidate();
            }
        });
        animatorPhoneRotate.setDuration(1000);
        animatorPhoneRotate.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorPhoneRotate.setRepeatCount(2);

        // The text animator comes from the custom view itself; only its timing, interpolator and
        // redraw are set here.
        ObjectAnimator animatorText = textView.getAnimatorFromLeftToRight();
        animatorText.setDuration(1000);
        animatorText.setInterpolator(new LinearInterpolator());
        animatorText.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.invalidate();
            }
        });
        animatorText.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                textView.setVisibility(View.VISIBLE);
            }
        });

        // Fades the buttons in 300 ms after the text finishes; no duration is set, so the 300 ms
        // default applies.
        ObjectAnimator animatorButtons = ObjectAnimator.ofFloat(buttonsLayout, "alpha", 0.0f, 1.0f);
        animatorButtons.setStartDelay(300L);
        animatorButtons.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        // Steps run one after another: rotation, text, then buttons.
        animationSet.playSequentially(animatorPhoneRotate, animatorText, animatorButtons);
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) {
                    startListener.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (startListener != null) {
                    startListener.stop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, Animator reports onAnimationCancel and then onAnimationEnd, so
                // startListener receives release() and then stop(); cancelled is not checked in
                // this listener.
                if (startListener != null) {
                    startListener.release();
                }
            }
        });

        return animationSet;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        AppLog.logDebug("testGuide", "fragment1 onCreageAnimation " + transit + ", " + enter + ", " + nextAnim);
        Animation animation;
        // The reverse of Page0's choice: entering slides in from the right and exiting uses
        // stay_stil. endListener gets start() and stop(), and stop() is skipped once cancelGuide
        // has run.
        if (enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stay_stil);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {
                    if (endListener != null) {
                        endListener.start();
                    }
                }

                @Override
                public void onAnimationEnd (Animation animation) {
                    if (endListener != null && !cancelled) {
                        endListener.stop();
                    }
                }

                @Override
                public void onAnimationRepeat (Animation animation) {
                    ;
                }
            });
        }

        return animation;
    }

    public void startGuide () {
        // Builds a fresh set on each call from the current geometry; phoneView and clearView must
        // exist and be laid out, or this throws on null views or computes the points from zero
        // sizes.
        this.guideSet = buildAnimations();
        this.guideSet.start();
    }

    public void cancelGuide() {
        // Only a running set is cancelled; cancelled then stays true, as nothing in this class
        // sets it back to false.
        if (guideSet != null && guideSet.isRunning()) {
            AppLog.logDebug("testGuide", "cancleGuide1");
            cancelled = true;
            guideSet.cancel();
        }
    }

    public void setStartListener (Controller listener) {
        this.startListener = listener;
    }

    public void setEndListener (Controller listener) {
        this.endListener = listener;
    }
}
