/*
 * playAnimation and play differ only in their listener type; each wraps its listener in a pair of
 * Runnables and passes them to start. start sets the image, runs the start callback at once, makes
 * an AnimationDrawable one-shot and restarts it, then posts the end callback after the sum of all
 * frame durations.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plays a frame-by-frame animation drawable once and reports its start and end.
 */
public class FrameAnimationImageView extends ImageView {

    public interface OnFrameAnimationListener {
        void onStart();

        void onFinish();
    }

    public interface AnimationCallback {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public FrameAnimationImageView(Context context) {
        super(context);
    }

    public FrameAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation(int resId, final OnFrameAnimationListener listener) {
        start(resId, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    public void play(int resId, final AnimationCallback callback) {
        start(resId, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAnimationStart();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        });
    }

    private void start(int resId, Runnable onStart, Runnable onEnd) {
        setImageResource(resId);
        Drawable drawable = getDrawable();
        // The start callback runs synchronously on the calling thread, before the animation
        // begins.
        onStart.run();
        // If the resource is not an AnimationDrawable, the duration stays 0 and the end callback
        // is posted with no delay; three frames of 100, 100 and 200 ms, for example, give 400.
        long duration = 0;
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            animation.setOneShot(true);
            for (int i = 0; i < animation.getNumberOfFrames(); i++) {
                duration += animation.getDuration(i);
            }
            // Stopping first makes start play from the first frame even if this drawable was
            // already running.
            animation.stop();
            animation.start();
        }
        // The end is timed by postDelayed, not by the drawable itself, and is posted to this
        // view's message queue.
        postDelayed(onEnd, duration);
    }
}
