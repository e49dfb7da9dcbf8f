/*
 * Animates a scan around a centred shield icon: a ring fills clockwise from the top once per turn,
 * and a fading white pulse circle appears on every second turn. setTimes or setDuration must be
 * called with a positive value before startScan, which otherwise does nothing; both keep times and
 * duration in step at about 1000 ms per turn. The animator's update callback writes sweepAngle,
 * pulseRadius and pulseAlpha for onDraw and reports progress to the ScanListener, while
 * onSizeChanged supplies the geometry. At the end it notifies the inherited end listener first and
 * then the ScanListener.
 */
package com.xxx.czean.mazzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.xxx.czean.mazzer.R;

public class ShieldScanView extends AnimEndView {

    private Drawable icon;
    /**
     * Degrees into the current turn, 0..359, written by the animator.
     */
    private int sweepAngle;
    private int pulseAlpha;
    private int centerY;
    private int centerX;
    private RectF arcRect;
    private Paint paint;
    private float outerRadius;
    private float ringWidth;
    private float maxPulseRadius;
    /**
     * Zero means no pulse is drawn.
     */
    private float pulseRadius;
    private int iconWidth;
    private int iconHeight;
    private ValueAnimator animator;
    private long duration;
    private int times;
    private ScanListener listener;

    public ShieldScanView(Context context) {
        super(context);
        init(context);
    }

    public ShieldScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShieldScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ShieldScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * init paint with arcRect and load  icon.
     *
     * @param context Context
     */
    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcRect = new RectF();
        icon = ContextCompat.getDrawable(context, R.drawable.ic_shield_scan);
        iconWidth = icon.getIntrinsicWidth();
        iconHeight = icon.getIntrinsicHeight();
        // Icon size and ring width are fixed here, and onSizeChanged builds the radii from them.
        ringWidth = context.getResources().getDimensionPixelSize(R.dimen.shield_ring_width);
    }

    public void setOnScanListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * if you set User duration,don't use the method setTimes().
     *
     * @param duration ms
     */
    public void setDuration(long duration) {
        if (duration > 0) {
            this.duration = duration;
            // duration / 1000 is long division, so round sees an already truncated value: 2500 ms
            // gives 2 turns. Under 1000 ms it still gives one turn, so startScan runs.
            times = (int) Math.max(1, Math.round(duration / 1000));
        }
    }

    /**
     * if you set User Times,don't use the method setDuration();
     *
     * @param times one time 1000ms
     */
    public void setTimes(int times) {
        if (times > 0) {
            this.times = times;
            // Long multiplication keeps large counts from overflowing int.
            duration = times * 1000L;
        }
    }

    /**
     * animation start play, pulsing on every second round.
     */
    public void startScan() {
        if (times > 0 && duration > 0) {
            // One animated unit per degree, so value / 360 is the turn index and value % 360 is
            // the angle within that turn.
            animator = ValueAnimator.ofInt(0, 360 * times);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    final int times = value / 360;
                    // The pulse runs on odd turn indices 1, 3 and so on; for index 0, (0 - 1) % 2
                    // is -1 in Java, so the first turn has none. Example: value 540 is turn 1 with
                    // ratio 0.5, giving alpha 76 and a radius halfway from outerRadius to
                    // maxPulseRadius.
                    if ((times - 1) % 2 == 0) {
                        float ratio = (value - times * 360) / 360f;
                        pulseAlpha = (int) ((1 - ratio) * 153);
                        pulseRadius = outerRadius + ratio * (maxPulseRadius - outerRadius);
                    } else {
                        pulseRadius = 0;
                    }
                    sweepAngle = value % 360;
                    invalidate();
                    // The animated fraction scaled to 0..100 and truncated.
                    int progress = (int) (animation.getAnimatedFraction() * 100);
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animEndListener != null) {
                        animEndListener.onAnimEnd();
                    }
                    if (listener != null) {
                        listener.onAnimEnd();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer halves: an odd size puts the centre half a pixel left or up.
        centerX = w / 2;
        centerY = h / 2;
        icon.setBounds(centerX - iconWidth / 2, centerY - iconHeight / 2, centerX + iconWidth / 2, centerY + iconHeight / 2);
        // The ring sits clear of the icon: a 100 px icon and an 8 px ring give radius 68. The
        // pulse may reach 1.4 times that but not beyond 95% of half the width, so a 400 px wide
        // view caps it at 95.2.
        outerRadius = ringWidth + Math.max(iconWidth, iconHeight) * 0.6f;
        maxPulseRadius = Math.min(centerX * 0.95f, outerRadius * 1.4f);
        arcRect.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is shared, so each shape sets its own style and colour.
        paint.setStyle(Paint.Style.FILL);
        // The pulse is drawn first so the ring and icon paint over it.
        if (pulseRadius > 0) {
            paint.setColor(Color.WHITE);
            paint.setAlpha(pulseAlpha);
            canvas.drawCircle(centerX, centerY, pulseRadius, paint);
        }
        paint.setAlpha(0xff);
        paint.setColor(0x20ffffff);
        // useCenter true fills a faint pie wedge for the swept part.
        canvas.drawArc(arcRect, 270, sweepAngle, true, paint);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawArc(arcRect, 270, sweepAngle, false, paint);
        paint.setColor(0xffcccccc);
        // The unswept remainder is drawn in grey, so together the two arcs cover a full circle.
        canvas.drawArc(arcRect, 270 + sweepAngle, 360 - sweepAngle, false, paint);
        // The icon is drawn last, on top.
        icon.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Listeners are removed before cancel, because cancel ends the animation and would
            // otherwise fire the end callbacks for a detached view.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Adds per-frame progress reports to the end callback it inherits.
     */
    public interface ScanListener extends OnAnimEndListener {
        void onProgress(int progress);
    }
}
