/*
 * Shows a guide overlay whose layout comes from the "view_res_id" extra, and finishes at once when
 * that id is missing or zero. With the "is_miui" extra, the window is pinned to the top, resized
 * to the full display after layout, and closed by a tap anywhere on it. Otherwise only the confirm
 * button, if the layout has one, closes it. A title view, if present, gets the usage-access text
 * filled in with the app name.
 */
package com.xxx.czean.mazzer;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xxx.czean.mazzer.base.ToolbarActivity;

public class GuideWindowActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean miui = getIntent().getBooleanExtra("is_miui", false);
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (miui) {
            layoutParams.gravity = Gravity.TOP;
        }
        int layoutId = getIntent().getIntExtra("view_res_id", 0);
        if (layoutId > 0) {
            View view = View.inflate(this, layoutId, null);
            // The window's own attributes are passed as the layout params, so the top gravity set
            // above goes with the content.
            setContentView(view, layoutParams);
            final TextView titleTV = view.findViewById(R.id.tv_title_tips);
            if (titleTV != null) {
                titleTV.setText(getString(R.string.guide_usage_access_title, getString(R.string.app_name)));
            }
            if (miui) {
                // Posted so that the resize runs once the view has been attached, using the full
                // display width and height in pixels.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;
                        getWindow().setLayout(width, height);
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                final View confirmBtn = findViewById(R.id.btn_guide_confirm);
                if (confirmBtn != null) {
                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }
        } else {
            finish();
        }

    }
}
