/*
 * Keeps a width-to-height ratio on an ImageView: when exactly one side has an exact size,
 * onMeasure derives the other side from the padded content size and passes an exact spec to the
 * normal measurement. A ratio of 0, the default, leaves measuring unchanged.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.xxx.czean.mazzer.R;

public class RatioImageView extends ImageView {
    private float ratio=0;

    public RatioImageView(Context context) {
        this(context,null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        ratio=typedArray.getFloat(R.styleable.RatioImageView_ratio,0);
        typedArray.recycle();
    }

    /**
     * Only stores the value; it takes effect at the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int loseWidth = getPaddingLeft() + getPaddingRight();
        int loseHeight = getPaddingTop() + getPaddingBottom();

        int paddingWidth = MeasureSpec.getSize(widthMeasureSpec) - loseWidth;
        int paddingHeight = MeasureSpec.getSize(heightMeasureSpec) - loseHeight;

        // Example: exact width 300, no padding, ratio 1.5 gives height (int)(200 + 0.5) = 200,
        // where adding 0.5 rounds to the nearest pixel.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && ratio != 0) {
            int heightSize = (int) (paddingWidth / ratio + 0.5f) + loseHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && ratio != 0) {
            int widthSize = (int) (paddingHeight * ratio + 0.5f) + loseWidth;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
