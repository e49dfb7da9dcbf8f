// Stand-in for Facebook Audience Network's NativeAd (compile only: AdManager never loads these).
package com.facebook.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

// Callers' short names: h title, j body, k call-to-action, e icon.
public abstract class NativeAd {
    public abstract String h();

    public abstract String j();

    public abstract String k();

    public abstract Drawable e();

    public abstract void registerViewForInteraction(View view, List<View> clickableViews);

    public abstract void destroy();

    public static void downloadAndDisplayImage(Drawable image, ImageView view) {
        view.setImageDrawable(image);
    }
}
