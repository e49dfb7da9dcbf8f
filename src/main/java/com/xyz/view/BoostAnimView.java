/*
 * Builds its children in code: a background image, title and status texts, then one icon view per
 * drawable given to setPackages. Callers set the packages, initSize and setRotateRadius before
 * prepare, which places the icons at fraction 0. startAnim then runs one linear ValueAnimator from
 * 0 to 1, whose updates turn backIV and call layoutIcons. release drops the animator, the end
 * listener and the icon drawables so the view can be discarded.
 */
package com.xyz.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Boost animation: the app icons circle the centre over a turning background and are drawn in one
 * after another. It ends by itself when the last icon is in, or at once through endAnim().
 */
public class BoostAnimView extends FrameLayout {

    public interface AnimatorEndListener {
        void onAnimatorEnd();
    }

    /**
     * Duration is max(3000, count × 400): 5 icons run 3000 ms, 10 icons run 4000 ms.
     */
    private static final long MS_PER_ICON = 400;
    private static final long MIN_DURATION = 3000;
    /**
     * Period of one background turn: a 3000 ms run turns it 1.5 times, or 540°.
     */
    private static final long MS_PER_TURN = 2000;

    private final ImageView backIV;
    private final TextView titleTV;
    private final TextView statusTV;
    /**
     * Added after the three fixed children, so the icons draw on top of them.
     */
    private final List<ImageView> iconViews = new ArrayList<>();
    private List<Drawable> packages;
    private int viewWidth;
    private int viewHeight;
    private int rotateRadius;
    private int iconSize;
    private ValueAnimator animator;
    private AnimatorEndListener endListener;

    public BoostAnimView(Context context) {
        this(context, null);
    }

    public BoostAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp are converted to pixels; at density 2, icons are 80 px and padding is 32 px.
        iconSize = (int) (40 * density);
        int padding = (int) (16 * density);

        backIV = new ImageView(context);
        backIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(backIV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        titleTV = new TextView(context);
        titleTV.setTextColor(Color.WHITE);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleTV.setGravity(Gravity.CENTER_VERTICAL);
        titleTV.setCompoundDrawablePadding(padding / 2);
        titleTV.setPadding(padding, padding, padding, padding);
        addView(titleTV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        statusTV = new TextView(context);
        statusTV.setTextColor(Color.WHITE);
        statusTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        statusTV.setPadding(padding, padding, padding, padding);
        addView(statusTV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setPackages(List<Drawable> packages) {
        this.packages = packages;
    }

    public ImageView getBackIV() {
        return backIV;
    }

    public TextView getTitleTV() {
        return titleTV;
    }

    public TextView getStatusTV() {
        return statusTV;
    }

    public void initSize(int width, int height) {
        // layoutIcons centres on these values, not on the measured size; if they are left at 0,
        // the circle centres on the top-left corner.
        viewWidth = width;
        viewHeight = height;
    }

    public void setRotateRadius(int radius) {
        // Icon centres orbit at this radius minus half an icon, never below 0, so the icons stay
        // inside it.
        rotateRadius = radius;
    }

    /** Places one icon view per package evenly on the circle. */
    public void prepare() {
        // A repeated prepare first drops the previous icons.
        for (ImageView iv : iconViews) {
            removeView(iv);
        }
        iconViews.clear();
        if (packages != null) {
            for (Drawable icon : packages) {
                ImageView iv = new ImageView(getContext());
                iv.setImageDrawable(icon);
                // Pinned at top-left with zero offset; layoutIcons positions each icon through
                // translation.
                addView(iv, new LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.START));
                iconViews.add(iv);
            }
        }
        layoutIcons(0f);
    }

    public void setAnimatorEndListener(AnimatorEndListener listener) {
        endListener = listener;
    }

    public void startAnim() {
        // Cancelling the previous run sets its cancelled flag, so its end listener does not fire.
        if (animator != null) {
            animator.cancel();
        }
        // The icon count is read at start, so prepare must run before startAnim for new packages
        // to count.
        final long duration = Math.max(MIN_DURATION, iconViews.size() * MS_PER_ICON);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // Example: duration 3000 at fraction 0.5 gives 1500 × 360 / 2000 = 270°.
                float angle = fraction * duration * 360f / MS_PER_TURN;
                backIV.setRotation(angle);
                layoutIcons(fraction);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per start; endAnim ends without cancelling, so the end listener still runs.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && endListener != null) {
                    endListener.onAnimatorEnd();
                }
            }
        });
        animator.start();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /** Jumps to the end; the end listener runs. */
    public void endAnim() {
        if (animator != null) {
            animator.end();
        }
    }

    public void release() {
        if (animator != null) {
            // Listeners are removed before cancel, so neither update nor end callbacks run during
            // release.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        endListener = null;
        for (ImageView iv : iconViews) {
            // Clears the drawable so the removed view keeps no reference to the icon.
            iv.setImageDrawable(null);
            removeView(iv);
        }
        iconViews.clear();
        packages = null;
    }

    /**
     * Icon i turns with the circle and is drawn into the centre during its share i..i+1 of the
     * run, shrinking as it goes.
     */
    private void layoutIcons(float fraction) {
        int count = iconViews.size();
        if (count == 0) {
            return;
        }
        float cx = viewWidth / 2f;
        float cy = viewHeight / 2f;
        // Icons turn once over the whole run, independently of the background's speed.
        float orbit = Math.max(0, rotateRadius - iconSize / 2f);
        double turn = Math.toRadians(fraction * 360f);
        for (int i = 0; i < count; i++) {
            // Example with 4 icons at fraction 0.625: fraction × count is 2.5, so icon 0 has 0,
            // icon 1 has 0, icon 2 has 0.5 and icon 3 has 1. Icon 2 is at half radius, half scale
            // and half alpha.
            float left = Math.max(0f, Math.min(1f, 1f - (fraction * count - i)));
            // Icons are spaced evenly, 2π/count apart, around the shared turn.
            double angle = turn + 2 * Math.PI * i / count;
            float r = orbit * left;
            View iv = iconViews.get(i);
            // Translation sets the icon's top-left corner, so half the size is subtracted to
            // centre it on the point.
            iv.setTranslationX(cx + (float) (r * Math.cos(angle)) - iconSize / 2f);
            iv.setTranslationY(cy + (float) (r * Math.sin(angle)) - iconSize / 2f);
            iv.setScaleX(left);
            iv.setScaleY(left);
            iv.setAlpha(left);
        }
    }
}
