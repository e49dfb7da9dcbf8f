/*
 * Image view for a star icon that keeps two angles: starAngle, fixed at construction, and
 * selfStarAngle, a random rotation set by randomizeRotation. Its center helpers position it by its
 * middle using the icon dimension rather than the measured size.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import com.xxx.czean.mazzer.R;

public class StarImageView extends AppCompatImageView {

    private double selfStarAngle;
    private double starAngle;
    private int iconSize;

    public StarImageView(Context context, double angle) {
        super(context);
        iconSize = getResources().getDimensionPixelSize(R.dimen.clear_view_icon_size);
        starAngle = angle;
    }
    public void randomizeRotation() {
        setAlpha(0.0f);
        setScaleX(1.0f);
        setScaleY(1.0f);
        // Math.random() lies in [0, 1), so the angle falls in (-90, 90] degrees.
        selfStarAngle = 90 - (Math.random() * 180);
        setRotation((float) selfStarAngle);
    }
    public void setXtoCenter(float x) {
        setX(x - getCenterX());
    }

    public void setYtoCenter(float y) {
        setY(y - getCenterY());
    }

    public float getCenterX() {
        // Uses integer division, so an icon size of 45 gives 22.
        return iconSize / 2;
    }

    public float getCenterY() {
        return iconSize / 2;
    }

    public float getStarAngle() {
        return (float) starAngle;
    }

    public float getSelfStarAngle() {
        return (float) selfStarAngle;
    }
}
