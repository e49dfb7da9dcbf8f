/*
 * Draws one stroked arc coloured by a sweep gradient, turned so that it starts at the top and
 * grows as its angle rises. Colours and stroke width come from styled attributes at construction,
 * and onLayout fits the circle and gradient to the padded area. setProgress and setAngle store the
 * angle and redraw, and onDraw reads the arc rectangle, centre and angle that those methods leave
 * in the fields.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.xxx.czean.mazzer.R;

public class RadarView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float centerX;
    float centerY;
    float radius;

    private float angle;
    private float strokeWidth;

    private RectF arcRect = new RectF();

    private int startColor;
    private int endColor;

    public RadarView(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reading through the theme lets defStyleAttr and defStyleRes supply values the XML leaves
        // out; the finally block recycles the array even if a lookup throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RadarView, defStyleAttr, defStyleRes);
        try {
            // By default it fades from opaque white to fully transparent white.
            startColor = typedArray.getColor(R.styleable.RadarView_radar_startColor, Color.WHITE);
            endColor = typedArray.getColor(R.styleable.RadarView_radar_endColor, 0x00ffffff);
            // The fallback of 10 is in pixels, not dp.
            strokeWidth = typedArray.getDimension(R.styleable.RadarView_radar_arcWidth, 10);
        } finally {
            typedArray.recycle();
        }
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is fixed here, so onLayout can inset the radius by half of it.
        paint.setStrokeWidth(strokeWidth);
    }

    @Keep
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Integer math truncates: progress 33 gives 11880 / 100 = 118 degrees, and values outside
        // 0..100 were clamped first.
        int newAngle = 360 * progress / 100;

        // Only a changed angle triggers a redraw.
        if (newAngle != this.angle) {
            this.angle = newAngle;
            invalidate();
        }
    }

    /**
     * Unlike setProgress this takes any float without clamping; onDraw reduces it modulo 360 for
     * the sweep.
     */
    public void setAngle(float angle){
        if (this.angle!=angle){
            this.angle=angle;
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int paddingWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int paddingHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // Half the stroke is taken off so the stroke stays inside the padded box: a 200 by 200
            // view with no padding and a 10 px stroke gets radius 95 and an arc rect from 5 to
            // 195.
            radius = Math.min(0.5f * paddingWidth, 0.5f * paddingHeight) - 0.5f * strokeWidth;
            centerX = 0.5f * paddingWidth + getPaddingLeft();
            centerY = 0.5f * paddingHeight + getPaddingTop();
            arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // The gradient depends on the centre, so it is rebuilt only when the layout changes.
            SweepGradient sweepGradient = new SweepGradient(centerX, centerY, startColor, endColor);
            paint.setShader(sweepGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Rotating by 270 + angle and then sweeping from 0 puts the arc's start at the rotated
        // origin; the shader turns with the canvas, so the start colour stays at the arc's start
        // and fades toward the end colour, which is reached only at a full turn.
        canvas.rotate(270 + angle, centerX, centerY);
        canvas.drawArc(arcRect, 0, angle % 360, false, paint);
        canvas.restore();
    }
}
