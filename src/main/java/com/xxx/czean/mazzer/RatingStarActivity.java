/*
 * Opened through start, which passes the preselected stars and a source tag as extras. The rating
 * bar is read on the button click, which logs the rating with that tag and then branches on the
 * star count. After any rating of at least one star the activity finishes; with zero stars it does
 * nothing.
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.IntentUtils;
import com.xxx.czean.mazzer.device.SystemUtils;

/**
 * Asks for a star rating. Four or five stars open the store page with RatingGuideActivity's hand
 * hint over it; fewer open the feedback mail.
 */
public class RatingStarActivity extends ToolbarActivity implements View.OnClickListener {

    private static final String EXTRA_STARS = "stars";
    private static final String EXTRA_FROM = "from";

    private RatingBar ratingBar;

    /**
     * @param stars the stars shown selected at first
     * @param from  where the request came from, for analytics
     */
    public static void start(Activity activity, int stars, String from) {
        Intent intent = new Intent(activity, RatingStarActivity.class);
        intent.putExtra(EXTRA_STARS, stars);
        intent.putExtra(EXTRA_FROM, from);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_star);
        ratingBar = findViewById(R.id.ratingBar);
        // A missing extra gives 0 stars.
        ratingBar.setRating(getIntent().getIntExtra(EXTRA_STARS, 0));
        findViewById(R.id.rateBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rounded because the bar can report half stars. For example, 3.5 becomes 4 and takes the
        // store path.
        int stars = Math.round(ratingBar.getRating());
        if (stars <= 0) {
            // Zero stars keeps the screen open and logs nothing.
            return;
        }
        AnalyticsUtils.logEvent("CATEGORY_RATE", "rate_" + stars, getIntent().getStringExtra(EXTRA_FROM));
        if (stars >= 4) {
            IntentUtils.openMarket(getApplicationContext());
            // Started after the store so it shows over it; it closes itself.
            Intent guide = new Intent(getApplicationContext(), RatingGuideActivity.class);
            // Required because the start goes through the application context rather than this
            // activity.
            guide.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(guide);
        } else {
            // Recipients come from the feedback_email array, and the subject is the feedback menu
            // text.
            SystemUtils.sendEmail(getApplicationContext(), getResources().getStringArray(R.array.feedback_email),
                    getString(R.string.menu_feedback));
        }
        finish();
    }
}
