/*
 * Abstract base for views that report when an animation ends. It only stores one
 * OnAnimEndListener, which subclasses read through the protected field to signal completion.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AnimEndView extends View {

    /**
     * Null until setOnAnimEndListener is called, and a later call replaces the earlier listener.
     */
    protected OnAnimEndListener animEndListener;

    public AnimEndView(Context context) {
        super(context);
    }

    public AnimEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimEndView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimEndView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface OnAnimEndListener {
        void onAnimEnd();
    }

    public void setOnAnimEndListener(OnAnimEndListener animEndListener) {
        this.animEndListener = animEndListener;
    }
}
