/*
 * Runs a multi-step guide animation over seven views that all start invisible. onAttach captures
 * the display size and onCreateView looks up the views. Once the views exist, startGuide resets
 * them, calls buildAnimations to build a fresh sequence from their current layout geometry, and
 * starts it. The sequence slides a phone image in from the right screen edge, fades two phone
 * images out, fades in two reference lines, then animates points on two custom views.
 * guideListener hears the start, end and cancel of that sequence, while animationListener hears
 * the fragment's own enter or exit transition; the cancelled flag keeps a cancel from also
 * reporting a normal stop.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.TakePicUserGuideView;

import java.lang.reflect.Field;

public class TakePicGuidePage0Fragment extends Fragment {

    private ImageView phone1View;
    private ImageView phone2View;
    private ImageView phone3View;
    private ImageView referLineUpView;
    private ImageView referLineDownView;
    private TakePicUserGuideView guideLineView;
    private TakePicUserGuideView guideTextView;

    /**
     * Filled in onAttach; buildAnimations uses widthPixels as the start x of the slide-in, so it
     * must be set before startGuide runs.
     */
    private DisplayMetrics displayMetrics;

    /**
     * These animators are rebuilt on every buildAnimations call, so they always reflect the views'
     * geometry at that moment.
     */
    private ObjectAnimator phone1SlideIn;
    private ObjectAnimator phone1FadeOut;
    private ObjectAnimator phone2FadeOut;
    private ObjectAnimator phone3FadeOut;

    private ObjectAnimator referLineUpFadeIn;
    private ObjectAnimator referLineDownFadeIn;

    private ObjectAnimator lineAppear;
    private ObjectAnimator lineFadeIn;
    private ObjectAnimator textShow;

    /**
     * The sequential set started by startGuide; it stays null until the first startGuide that
     * finds the views created.
     */
    private AnimatorSet guideSet;

    /**
     * Gets start() when guideSet starts, stop() when it ends without a cancel, and release() when
     * it is cancelled.
     */
    private Controller guideListener;

    /**
     * Gets start() and stop() around the fragment transition animation returned by
     * onCreateAnimation.
     */
    private Controller animationListener;

    /**
     * Set by cancelGuide and reset by startGuide; while true, guideListener.stop() is
     * skipped.
     */
    private boolean cancelled = false;

    @Override
    public void onAttach(Activity activity) {
        // Reads the real display size from the activity's window manager, before any guide can be
        // built.
        displayMetrics=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        AppLog.logDebug("testGuide", "TakePicGuidePage0Fragment created view: " + this);
        // With a null root, the layout_ attributes on the layout's root element are not applied
        // when inflating.
        View rootView = inflater.inflate(R.layout.fragment_take_pic_guide_page_0, null);

        phone1View = (ImageView) rootView.findViewById(R.id.takePicGuidePhone1);
        phone2View = (ImageView) rootView.findViewById(R.id.takePicGuidePhone2);
        phone3View = (ImageView) rootView.findViewById(R.id.takePicGuidePhont3);

        referLineUpView = (ImageView) rootView.findViewById(R.id.takePicGuideReferLineUp);
        referLineDownView = (ImageView) rootView.findViewById(R.id.takePicGuideReferLineDown);

        guideLineView = (TakePicUserGuideView) rootView.findViewById(R.id.takePicGuideLine);

        guideTextView = (TakePicUserGuideView) rootView.findViewById(R.id.takePicGuideText0);

        // make all views invisible
        phone1View.setVisibility(View.INVISIBLE);
        // Each view stays hidden until the onAnimationStart of the first animator that touches it
        // makes it visible, so nothing appears before its step.
        phone2View.setVisibility(View.INVISIBLE);
        phone3View.setVisibility(View.INVISIBLE);
        referLineUpView.setVisibility(View.INVISIBLE);
        referLineDownView.setVisibility(View.INVISIBLE);
        guideLineView.setVisibility(View.INVISIBLE);
        guideTextView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    private void buildAnimations() {
        // Animates the x property from the screen's right edge, just off screen, to the laid-out
        // left; getLeft() is 0 if the view has not been laid out yet. No duration is set, so the
        // animator default of 300 ms applies. Example: widthPixels 1080 and left 200 move x from
        // 1080.0 to 200.0.
        phone1SlideIn = ObjectAnimator.ofFloat(phone1View, "x", displayMetrics.widthPixels*1.0f, phone1View.getLeft());
        AppLog.logDebug("testAnimate", "from, to: " + displayMetrics.widthPixels*1.0f + "," + phone1View.getX());
        phone1SlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone1Appear end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone1Appear start");
                phone1View.setVisibility(View.VISIBLE);
            }
        });

        // Fades to fully transparent over 500 ms, then onAnimationEnd hides the view; startGuide
        // restores alpha to 1 before the next run.
        phone1FadeOut = ObjectAnimator.ofFloat(phone1View, "alpha", 1.0f, 0.0f);
        phone1FadeOut.setDuration(500);
        phone1FadeOut.setInterpolator(new DecelerateInterpolator());
        phone1FadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone1DisAppear end");
                phone1View.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone1DisAppear start");
            }
        });

        phone2FadeOut = ObjectAnimator.ofFloat(phone2View, "alpha", 1.0f, 0.0f);
        phone2FadeOut.setDuration(500);
        phone2FadeOut.setInterpolator(new DecelerateInterpolator());
        phone2FadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone2Disappear end");
                phone2View.setVisibility(View.INVISIBLE);
                // phone3 is revealed as phone2 finishes fading, so one image takes the other's
                // place.
                phone3View.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone2Disappear start");
                phone2View.setVisibility(View.VISIBLE);
            }
        });

        phone3FadeOut = ObjectAnimator.ofFloat(phone3View, "alpha", 1.0f, 0.0f);
        phone3FadeOut.setStartDelay(300L);
        phone3FadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone3Disappear end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorPhone3disappear start");
                phone3View.setVisibility(View.VISIBLE);
            }
        });

        referLineUpFadeIn = ObjectAnimator.ofFloat(referLineUpView, "alpha", 0.0f, 1.0f);
        referLineUpFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorReferLineUp end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorReferLineUp start");
                referLineUpView.setVisibility(View.VISIBLE);
            }
        });

        referLineDownFadeIn = ObjectAnimator.ofFloat(referLineDownView, "alpha", 0.0f, 1.0f);
        referLineDownFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorReferLineDown end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorReferLineDown start");
                referLineDownView.setVisibility(View.VISIBLE);
            }
        });

        // Plays both line fade-ins together; the set's 200 ms duration overrides each child's own,
        // and the 50 ms delay leaves a gap after phone2FadeOut ends.
        AnimatorSet animatorSetReferLineAppear = new AnimatorSet();
        animatorSetReferLineAppear.play(referLineUpFadeIn).with(referLineDownFadeIn);
        animatorSetReferLineAppear.setDuration(200L);
        animatorSetReferLineAppear.setStartDelay(50L);
        animatorSetReferLineAppear.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorSetReferLineAppear end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorSetReferLineAppear start");
            }
        });

        // The window location is only logged; the point values below use guideLineView's own width
        // and height, i.e. coordinates local to that view.
        int[] referLineLoc = new int[2];
        guideLineView.getLocationInWindow(referLineLoc);
        AppLog.logDebug("testAnimate", "referLine: X:" + referLineLoc[0] + ", Y:" + referLineLoc[1] + ", height:"
                + guideLineView.getHeight() + ", width:" + guideLineView.getWidth());

        // Drives properties x1 to y3 on the custom view through its setters, so these names must
        // match setter names on TakePicUserGuideView. Points 1 and 2 move from the vertical middle
        // up to the top edge and point 3 from the middle down to the bottom, while x stays at 0,
        // width and 0. Example: a 400x200 view gives y1 and y2 going from 100 to 0 and y3 going
        // from 100 to 200; getHeight()/2 is integer division, so a height of 201 also starts at
        // 100.
        PropertyValuesHolder x1 = PropertyValuesHolder.ofFloat("x1", 0.0f, 0.0f);
        PropertyValuesHolder y1 = PropertyValuesHolder.ofFloat("y1", guideLineView.getHeight()/2, 0.0f);

        PropertyValuesHolder x2 = PropertyValuesHolder.ofFloat("x2", guideLineView.getWidth(), guideLineView.getWidth());
        PropertyValuesHolder y2 = PropertyValuesHolder.ofFloat("y2", guideLineView.getHeight()/2, 0.0f);

        PropertyValuesHolder x3 = PropertyValuesHolder.ofFloat("x3", 0.0f, 0.0f);
        PropertyValuesHolder y3 = PropertyValuesHolder.ofFloat("y3", guideLineView.getHeight()/2, guideLineView.getHeight());

        lineAppear = ObjectAnimator.ofPropertyValuesHolder(guideLineView, x1, x2, x3, y1, y2, y3);
        lineAppear.setDuration(300);
        // Invalidates on every frame so the view redraws with the updated point values.
        lineAppear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                guideLineView.invalidate();
            }
        });
        lineAppear.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorLineAppear end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorLineAppear start");
                guideLineView.setVisibility(View.VISIBLE);
            }
        });

        // Blinks the guide line: after 550 ms it fades from 0 to 1 over 300 ms, and repeatCount 2
        // makes it play three times, ending at 550 + 3 x 300 = 1450 ms.
        lineFadeIn = ObjectAnimator.ofFloat(guideLineView, "alpha", 0.0f, 1.0f);
        lineFadeIn.setDuration(300);
        lineFadeIn.setStartDelay(550L);
        lineFadeIn.setRepeatCount(2);

        // Only point 2's x moves, from 0 to the text view's full width, while point 3 stays at the
        // bottom left; with the linear interpolator x2 grows at a constant rate, e.g. a width of
        // 600 reaches 300 at 550 ms of the 1100 ms run.
        PropertyValuesHolder textX1 = PropertyValuesHolder.ofFloat("x1", 0.0f, 0.0f);
        PropertyValuesHolder textY1 = PropertyValuesHolder.ofFloat("y1", 0.0f, 0.0f);

        PropertyValuesHolder textX2 = PropertyValuesHolder.ofFloat("x2", 0.0f, guideTextView.getWidth());
        PropertyValuesHolder textY2 = PropertyValuesHolder.ofFloat("y2", 0.0f, 0.0f);

        PropertyValuesHolder textX3 = PropertyValuesHolder.ofFloat("x3", 0.0f, 0.0f);
        PropertyValuesHolder textY3 = PropertyValuesHolder.ofFloat("y3", guideTextView.getHeight(), guideTextView.getHeight());

        textShow = ObjectAnimator.ofPropertyValuesHolder(guideTextView, textX1, textX2, textX3, textY1, textY2, textY3);
        textShow.setDuration(1100);
        textShow.setInterpolator(new LinearInterpolator());
        textShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                guideTextView.invalidate();
            }
        });
        textShow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorTextShow end");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.logDebug("testAnimate", "animatorTextShow start");
                guideTextView.setVisibility(View.VISIBLE);
            }
        });

        // The text reveal and the line blink run together, and the set lasts until the longer of
        // the two, lineFadeIn's 1450 ms against textShow's 1100 ms.
        AnimatorSet textShowSet = new AnimatorSet();
        textShowSet.play(textShow).with(lineFadeIn);

        guideSet = new AnimatorSet();
        // Each step starts only after the previous one finishes: slide-in, phone1 fade, phone2
        // fade, reference lines, line draw, then the text together with the blinking line.
        guideSet.playSequentially(phone1SlideIn, phone1FadeOut, phone2FadeOut, animatorSetReferLineAppear, lineAppear, textShowSet);
        guideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (guideListener != null) {
                    guideListener.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel() calls onAnimationCancel and then onAnimationEnd, so without
                // this flag a cancelled run would report release() followed by stop().
                if (guideListener != null && !cancelled) {
                    guideListener.stop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (guideListener != null) {
                    guideListener.release();
                }
            }
        });
    }

    /**
     * Only logs if onCreateView has not run yet. Otherwise it cancels a run in progress, with
     * cancelled set so that run's end skips stop(), then clears the flag for the new run. The
     * views must already be laid out, because buildAnimations reads their positions and sizes at
     * this point.
     */
    public void startGuide () {
        if (phone1View == null) {
            AppLog.logDebug("testGuide", " still null! : " + this);
        } else {
            AppLog.logDebug("testGuide", "can start!");
            if (guideSet != null && guideSet.isStarted()) {
                cancelled = true;
                guideSet.cancel();
            }
            cancelled = false;
            for (View view : new View[] {phone1View, phone2View, phone3View, referLineUpView,
                    referLineDownView, guideLineView, guideTextView}) {
                // The fade-outs leave alpha at 0, so each view gets alpha 1 and is hidden again,
                // matching its state right after onCreateView.
                view.setAlpha(1.0f);
                view.setVisibility(View.INVISIBLE);
            }
            // Rebuilding on every start makes positions follow the current layout; the previous,
            // already-cancelled set is replaced.
            buildAnimations();
            guideSet.start();
        }
    }

    public void cancelGuide () {
        // The flag stays true until the next startGuide, so stop() is not sent for the cancelled
        // run.
        if (guideSet != null && guideSet.isRunning()) {
            AppLog.logDebug("testGuide", "cancleGuide0");
            cancelled = true;
            guideSet.cancel();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        AppLog.logDebug("testGuide", "fragment0 onCreageAnimation " + transit + ", " + enter + ", " + nextAnim);
        Animation animation;
        // Entering uses stay_stil and exiting uses slide_out_to_left, and animationListener gets
        // start() and stop() around whichever one plays.
        if (enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stay_stil);
        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_left);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {
                    if (animationListener != null) {
                        animationListener.start();
                    }
                }

                @Override
                public void onAnimationEnd (Animation animation) {
                    if (animationListener != null) {
                        animationListener.stop();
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

    public void setGuideListener (Controller listener) {
        this.guideListener = listener;
    }

    public void setAnimationListener (Controller listener) {
        this.animationListener = listener;
    }

    @Override
    public void onDetach () {
        super.onDetach();

        // After detaching, sets the support Fragment's private mChildFragmentManager field to null
        // by reflection. If the field is missing or cannot be written, the error is logged at
        // verbose level and detaching still completes.
        try {
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);

        } catch (NoSuchFieldException e) {
            AppLog.logVerbose("testGuide", "error:" + e);
        } catch (IllegalAccessException e) {
            AppLog.logVerbose("testGuide", "error:" + e);
        }
    }
}
