/*
 * Draws a circular progress ring, a shadow image over it, and centred text: a large progress
 * value, a smaller suffix beside it and an optional info line below. Ring sizes are given in units
 * of a 502-wide design and scaled to the view in onSizeChanged, which also resets the cached text
 * positions. drawText measures the progress text on every draw but keeps the suffix and info
 * positions in fields, treating a value of 0 or less as not yet computed, and setters clear those
 * fields to force a new measurement. A single Paint serves all drawing, so each step sets its own
 * style, colour and size.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.xxx.czean.mazzer.R;

public class StatusView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private RectF ringBounds;
    private Drawable shadowDrawable;

    private float centerX, centerY;
    private float progressAngle;

    private int progressColor;
    private int textColor;
    private float progressTextSize, suffixTextSize, infoTextSize;

    private String progressText, suffixText, infoText;
    private float textPadding;
    private float infoOffset;

    /**
     * Length of the progress text when the suffix was last placed; it starts at 0.
     */
    private int lastTextLength;
    private float suffixX, suffixY, infoX, infoY;

    /**
     * Reference diameter that ringInset and ringOffset are measured against.
     */
    private float designWidth;
    private float ringStrokeWidth;

    /**
     * Ring stroke width in design units.
     */
    private float ringInset;

    /**
     * Design-unit distance from the outer edge inward to the outer edge of the stroke.
     */
    private float ringOffset;

    public StatusView(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setShadowDrawable(Drawable shadowDrawable) {
        if (this.shadowDrawable != shadowDrawable) {
            this.shadowDrawable = shadowDrawable;
            invalidate();
        }
    }

    @Keep
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Truncating integer math: 50 gives 180 degrees and 33 gives 118.
        int newAngle = 360 * progress / 100;
        // progressAngle only ever holds whole degrees, so this float comparison is exact.
        if (newAngle != this.progressAngle) {
            this.progressAngle = newAngle;
            invalidate();
        }
    }

    public void setProgressText(String progressText) {
        // Always redraws, since drawText measures the progress text again on every draw.
        this.progressText = progressText;
        invalidate();
    }

    /**
     * Does not invalidate. The cached suffix position is recomputed on the next draw.
     */
    public void setSuffixText(String suffixText){this.suffixText=suffixText;suffixX=0;}

    public void setInfoText(String infoText) {
        this.infoText = infoText;
        // Clearing infoX forces drawText to measure the new text again.
        infoX = 0;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        if (paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
            invalidate();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StatusView, defStyleAttr, defStyleRes);

        try {
            // The dimension fallbacks are raw pixels.
            progressColor = typedArray.getColor(R.styleable.StatusView_status_progressColor, 0xff01dd78);
            textColor = typedArray.getColor(R.styleable.StatusView_status_textColor, Color.WHITE);
            progressTextSize = typedArray.getDimension(R.styleable.StatusView_status_mainTextSize, 60.0f);
            suffixTextSize = typedArray.getDimension(R.styleable.StatusView_status_suffixTextSize, 24.0f);
            infoTextSize = typedArray.getDimension(R.styleable.StatusView_status_infoTextSize, 18.0f);
            textPadding = typedArray.getDimension(R.styleable.StatusView_status_suffixPadding, 9.0f);
            infoOffset = typedArray.getDimension(R.styleable.StatusView_status_infoOffset, 12.0f);
            suffixText = typedArray.getString(R.styleable.StatusView_status_suffixText);
        } finally {
            typedArray.recycle();
        }

        if (TextUtils.isEmpty(suffixText)) {
            // A missing or empty suffix attribute falls back to a percent sign.
            suffixText = "%";
        }

        ringBounds = new RectF();

        // The shadow image loaded here gets its bounds in onSizeChanged.
        shadowDrawable = ContextCompat.getDrawable(context, R.drawable.status);

        designWidth = 502.0f;
        ringInset = 29.0f;
        ringOffset = 52.0f;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int paddingWidth = w - getPaddingLeft() - getPaddingRight();
        int paddingHeight = h - getPaddingTop() - getPaddingBottom();
        centerX = 0.5f * paddingWidth + getPaddingLeft();
        centerY = 0.5f * paddingHeight + getPaddingTop();
        float realRadius = Math.min(paddingWidth, paddingHeight) * 0.5f;
        // Example: a 251 px square with no padding gives realRadius 125.5 and scale 0.5, so the
        // stroke is 14.5 px and its centre line radius is 125.5 - 26 - 7.25 = 92.25.
        float scale = realRadius * 2.0f / designWidth;
        ringStrokeWidth = ringInset * scale;
        float ringInnerRadius = realRadius - scale * ringOffset - 0.5f * ringStrokeWidth;
        ringBounds.set(centerX - ringInnerRadius, centerY - ringInnerRadius, centerX + ringInnerRadius, centerY + ringInnerRadius);
        // The shadow covers the full square around the circle.
        shadowDrawable.setBounds((int) (centerX - realRadius), (int) (centerY - realRadius), (int) (centerX + realRadius), (int) (centerY + realRadius));
        // The cached text positions follow the new centre on the next draw.
        suffixX = infoX = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgressRing(canvas);
        // The shadow is drawn after the ring so it lies over it, and the text comes last.
        drawShadow(canvas);
        drawText(canvas);
    }

    private void drawProgressRing(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringStrokeWidth);
        canvas.drawArc(ringBounds, 270, progressAngle, false, paint);
    }

    private void drawShadow(Canvas canvas) {
        // The null check lets setShadowDrawable(null) remove the image.
        if (shadowDrawable != null) shadowDrawable.draw(canvas);
    }

    private void drawText(Canvas canvas) {
        // Without progress text, the suffix and info line are skipped too.
        if (!TextUtils.isEmpty(progressText)) {

            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(progressTextSize);
            paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            int length = textBounds.width();
            int height = textBounds.height();
            // Centres the text's visible bounds on centerX, then shifts it left by textPadding to
            // make room for the suffix; subtracting left and bottom turns bounds offsets into a
            // drawing origin and baseline.
            float dx = centerX - 0.5f * length - textBounds.left - textPadding;
            // The baseline puts the glyphs' bottom edge half their height below centerY, which
            // centres them vertically.
            float dy = centerY + 0.5f * height - textBounds.bottom;
            canvas.drawText(progressText, dx, dy, paint);

            if (!TextUtils.isEmpty(suffixText)) {
                boolean lengthChanged = false;
                if (lastTextLength != progressText.length()) {
                    lastTextLength = progressText.length();
                    lengthChanged = true;
                }

                paint.setTextSize(suffixTextSize);
                // The position is computed on first draw (fields still 0), after a size or suffix
                // change, or when the progress text length changes, then reused.
                if (lengthChanged || suffixX <= 0 || suffixY <= 0) {
                    // textBounds now holds the suffix bounds, but length and height still hold the
                    // progress text's size.
                    paint.getTextBounds(suffixText, 0, suffixText.length(), textBounds);
                    // The suffix starts textPadding to the right of the progress text's right
                    // edge, which was itself shifted left by textPadding, so the gap between them
                    // is twice textPadding.
                    suffixX = centerX - textBounds.left + length * 0.5f + textPadding;
                    // The suffix's bottom edge lines up with the progress text's bottom edge.
                    suffixY = centerY - textBounds.bottom + height * 0.5f;
                }
                canvas.drawText(suffixText, suffixX, suffixY, paint);
            }

            if (!TextUtils.isEmpty(infoText)) {
                paint.setTextSize(infoTextSize);
                // Computed on first draw and again after setInfoText or a size change.
                if (infoX <= 0 || infoY <= 0) {
                    paint.getTextBounds(infoText, 0, infoText.length(), textBounds);
                    int infoLength = textBounds.width();
                    int infoHeight = textBounds.height();
                    // Centred horizontally; the infoY formula below puts the info line's top edge
                    // exactly infoOffset under the progress text's bottom edge.
                    infoX = centerX - 0.5f * infoLength - textBounds.left;
                    // placed below the progress text, offset by half its height
                    infoY = centerY + infoHeight - textBounds.bottom + height * 0.5f + infoOffset;
                }
                canvas.drawText(infoText, infoX, infoY, paint);
            }

        }
    }
}
