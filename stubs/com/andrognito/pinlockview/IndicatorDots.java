// Stand-in for pinlockview's IndicatorDots: one dot per PIN digit, filled for each digit entered.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float diameter, spacing;
    private int pinLength = 4;
    private int filled;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Diameter and spacing are fixed here, while the library reads them from layout
        // attributes.
        diameter = 14 * density;
        spacing = 12 * density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1.5f * density);
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
    }

    void setFilled(int filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (pinLength * diameter + (pinLength - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int h = (int) diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = diameter / 2 - paint.getStrokeWidth();
        float x = (getWidth() - (pinLength * diameter + (pinLength - 1) * spacing)) / 2 + diameter / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < pinLength; i++, x += diameter + spacing) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, r, paint);
        }
    }
}
