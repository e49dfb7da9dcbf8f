/*
 * Draws a white circle over the button's normal content that grows from the centre and fades out,
 * once startRipple is called. A repeating ValueAnimator writes the current fraction into a field
 * and invalidates the view, and onDraw reads that fraction to set the circle's size and alpha. The
 * animator field also works as the on/off switch: while it is non-null the ripple is drawn.
 * Detaching cancels the animator and clears the field, so a later startRipple builds a fresh one.
 */
package com.xyz.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that, once startRipple() is called, draws a repeating white ripple from its centre to
 * draw the eye.
 */
public class RippleButton extends AppCompatButton {
    /**
     * Reused on every frame; its colour and alpha are set again in onDraw before each circle is
     * drawn.
     */
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    /**
     * Runs from 0 to 1 within each 1500 ms cycle; the update listener writes it and onDraw reads
     * it.
     */
    private float rippleFraction;

    public RippleButton(Context context) {
        super(context);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startRipple() {
        // A second call while a ripple runs does nothing, so only one animator ever drives the
        // view.
        if (rippleAnimator != null) {
            return;
        }
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(1500);
        rippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleAnimator != null) {
            // setColor must come first: it resets alpha to 255, and the setAlpha below then lowers
            // it.
            ripplePaint.setColor(0xFFFFFFFF);
            // Fades linearly from alpha 100 of 255 down to 0: fraction 0 gives 100, 0.5 gives 50
            // and 1 gives 0.
            ripplePaint.setAlpha((int) (100 * (1f - rippleFraction)));
            // Reaches half of the longer side at the end of a cycle. For a 200x100 button at
            // fraction 0.5 the radius is 0.5 * 200 / 2 = 50.
            float radius = rippleFraction * Math.max(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ripplePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rippleAnimator != null) {
            // Clearing the field stops onDraw from drawing the circle and lets startRipple create
            // a new animator after reattachment.
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
