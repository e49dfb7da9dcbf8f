/*
 * Builds property animations on a view's scale, alpha and vertical offset. Pulses and icon pop-ins
 * come back unstarted, so callers can group or delay them. Reveal and fade start at once and
 * return the animator for listeners; animateIn and animateOut start and return nothing. Methods
 * that show a view set it VISIBLE first, while the fades change only alpha and leave visibility to
 * the caller.
 */
package com.xxx.czean.mazzer.device;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * View animations shared by the screens. createRepeatingAnimator and createIconAnimator return the
 * animator unstarted for the caller to start; createRevealAnimator and createFadeAnimator start it
 * and return it so the caller can add a listener; animateIn and animateOut start theirs.
 */
public class AnimationUtils {

    /** A gentle pulse, unstarted; repeatCount ValueAnimator.INFINITE repeats forever. */
    public static Animator createRepeatingAnimator(View view, int repeatCount, long duration, long delay) {
        // Scale goes from 1 to 1.2 and back within one cycle, so each repeat starts and ends at
        // normal size and the pulse loops without a jump.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f, 1f));
        // The count is of extra cycles after the first: 0 plays once and 2 plays three times. The
        // start delay applies only before the first cycle.
        animator.setRepeatCount(repeatCount);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }

    /** Makes the view visible and slides it up while fading in. */
    public static void animateIn(View view, long delay) {
        // The decelerating curve makes the slide fast at first and then settle into place.
        animateIn(view, delay, new DecelerateInterpolator());
    }

    public static void animateIn(View view, long delay, Interpolator interpolator) {
        view.setVisibility(View.VISIBLE);
        // 48 density-independent pixels converted to pixels, e.g. 144 px at density 3.0, so the
        // slide covers the same physical distance on every screen.
        float offset = view.getResources().getDisplayMetrics().density * 48;
        // Starts transparent and 48dp below its layout place and ends at offset 0 with full alpha,
        // so any earlier translationY is overwritten.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, offset, 0f));
        animator.setInterpolator(interpolator);
        animator.setStartDelay(delay);
        // Always 500 ms; only the delay and the curve vary per call.
        animator.setDuration(500);
        animator.start();
    }

    public static void animateOut(View view, long duration, Animator.AnimatorListener listener) {
        // Starts from the current alpha, so a half-faded view goes on without a jump; the view
        // stays VISIBLE at alpha 0, and hiding or removing it is left to the listener.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(duration);
        // A null listener is allowed and is simply skipped.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Shows the container: its background grows from the centre while the container fades in,
     * after delay ms, for duration ms. Started.
     */
    public static Animator createRevealAnimator(View container, View background, long delay, long duration) {
        // Alpha is zeroed before the view is made visible, so the container does not appear at
        // full opacity before the fade begins.
        container.setAlpha(0f);
        container.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // The background scales up from 0 about its pivot, by default the view centre, while the
        // container fades in. All three animations take the set's duration, delay and curve.
        set.playTogether(
                ObjectAnimator.ofFloat(container, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(background, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(background, View.SCALE_Y, 0f, 1f));
        set.setInterpolator(new DecelerateInterpolator());
        set.setStartDelay(delay);
        set.setDuration(duration);
        set.start();
        // Returned after start, so a listener added afterwards misses the start callback but still
        // receives the end.
        return set;
    }

    /** A pop-in of an icon, unstarted. */
    public static Animator createIconAnimator(View view, long duration, long delay, int repeatCount) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        // The overshoot curve pushes the values briefly past 1 near the end before they settle at
        // 1, which gives the pop.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(repeatCount);
        return animator;
    }

    /** Fades the view out over duration ms. Started. */
    public static Animator createFadeAnimator(View view, long duration) {
        // Like animateOut, it starts from the current alpha and leaves the view VISIBLE at 0; the
        // returned animator is already running.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.start();
        return animator;
    }
}
