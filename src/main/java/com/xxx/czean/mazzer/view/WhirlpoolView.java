/*
 * Plain view whose only content is the whirlpool drawable, set as its background.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.view.View;

import com.xxx.czean.mazzer.R;

public class WhirlpoolView extends View {

    public WhirlpoolView(Context context) {
        super(context);
        applyWhirlpoolBackground();
    }

    private void applyWhirlpoolBackground() {
        try {
            setBackgroundResource(R.drawable.whirlpool);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
