/*
 * Builds a prompt overlay that offers one device action and, on tap, opens the matching result
 * activity. The constructor inflates the layout, binds views, wires the clicks and then fills the
 * window by type. Type 0 is the cooler, 1 is boost, 2 is junk sized by CleanPolicy and 3 is junk
 * with a random size; any other type closes the overlay. Each fill step prepares resultIntent,
 * which onActionClicked starts after logging and storing a timestamp. The Integer tag selects the
 * analytics route name.
 */
package com.xxx.czean.mazzer.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.xxx.czean.mazzer.BoostResultActivity;
import com.xxx.czean.mazzer.CoolerResultActivity;
import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.ResultActivity;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.SystemUtils;
import com.xxx.czean.mazzer.manager.CleanPolicy;
import com.xxx.czean.mazzer.manager.GuideWindowManager;
import com.xxx.czean.mazzer.bean.MemorySizeInfo;

import java.util.Random;

public class GuideWindow extends FrameLayout {

    /**
     * These are route tags compared with getTag(). They are Integer objects, so the checks use
     * equals, which matches by value and not by identity.
     */
    public static final Integer TYPE_BATTERY = 100;
    public static final Integer TYPE_COOLER = 101;
    public static final Integer TYPE_BOOSTER = 102;
    public static final Integer TYPE_CLEANER = 103;
    public static final Integer TYPE_EXIST_BATTERY = 104;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Chooses the content in dispatchType and the timestamp key in onActionClicked.
     */
    private int type;
    private TextView titleText;
    private ImageView contentImage;
    private TextView contentText;
    private Button actionButton;
    private Intent resultIntent;
    private YoYo.YoYoString bounce;

    public GuideWindow(Context context, int type, Integer tag) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
        setTag(tag);
        inflateLayout();
        bindViews();
        setupClickListeners();
        dispatchType();
    }

    private void inflateLayout() {
        inflater.inflate(R.layout.layout_guide_window, this);
    }

    private void bindViews() {
        titleText = findViewById(R.id.titleTV);
        contentImage = findViewById(R.id.contentIV);
        contentText = findViewById(R.id.contentTV);
        actionButton = findViewById(R.id.tryBtn);
        // The bounce starts after 500 ms and repeats until the window is detached.
        bounce = YoYo.with(Techniques.Bounce).delay(500).duration(1000).repeat(YoYo.INFINITE).playOn(actionButton);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless bounce from bindViews. The constructor always sets bounce, so it is
        // never null here.
        bounce.stop(false);
        super.onDetachedFromWindow();
    }

    private void setupClickListeners() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.closeIV:
                        GuideWindowManager.hideOverlay(context);
                        break;
                    case R.id.tryBtn:
                        // The overlay is hidden before the result activity starts.
                        GuideWindowManager.hideOverlay(context);
                        onActionClicked();
                        break;
                }
            }
        };
        findViewById(R.id.closeIV).setOnClickListener(listener);
        findViewById(R.id.tryBtn).setOnClickListener(listener);
    }

    private void dispatchType() {
        switch (type) {
            case 0:
                showCoolerGuide();
                break;
            case 1:
                showBoostGuide();
                break;
            case 2:
                showJunkGuide(false);
                break;
            case 3:
                showJunkGuide(true);
                break;
            default:
                // Posting defers hideOverlay until construction has finished, instead of closing
                // while this view is still being built. new Handler() needs a Looper on the
                // constructing thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        GuideWindowManager.hideOverlay(context);
                    }
                });
        }
    }

    private void showCoolerGuide() {
        titleText.setText(R.string.cooler);
        contentImage.setImageResource(R.drawable.guide_cooler2);
        contentText.setText(R.string.cpu_overheated);
        actionButton.setText(R.string.cool_down);
        resultIntent = new Intent(context, CoolerResultActivity.class);
        // The result extra is whatever CleanPolicy.randomScale returns for a fresh Random.
        resultIntent.putExtra("result", CleanPolicy.randomScale(new Random()));
        // The route extra and the show event are added only when the tag matches this guide's type
        // constant.
        if (getTag() != null && TYPE_COOLER.equals(getTag())) {
            resultIntent.putExtra("intent_route_tag", TYPE_COOLER);
            AnalyticsUtils.logEvent("CATEGORY_DIALOG:call_cooler", "DIALOG_SHOW", null);
        }
    }

    private void showJunkGuide(boolean isInstalled) {
        long junkSize;
        // Type 3 draws 1 to 6 whole MiB plus less than 1 MiB more, while type 2 asks CleanPolicy
        // for an estimate.
        if (isInstalled) {
            Random random = new Random();
            junkSize = (random.nextInt(6) + 1) * 1024 * 1024 + random.nextInt(1024 * 1024);
        } else {
            junkSize = CleanPolicy.estimateReclaimableSize(context);
        }

        String size = MemorySizeInfo.formatSize(junkSize);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(size);
        sb.append(" ");
        sb.append(context.getString(R.string.junk_files_found));
        // Both spans cover only the size, so they colour and enlarge it but not the message after
        // it.
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.auto_clean_highlight)), 0, size.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.highlight)), 0, size.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        titleText.setText(R.string.notification_clean_title);
        contentImage.setImageResource(R.drawable.guide_clean2);
        contentText.setText(sb);
        actionButton.setText(R.string.clean_now);
        resultIntent = new Intent(context, ResultActivity.class);
        // The same value that was formatted into the text is passed on as the result.
        resultIntent.putExtra("result", junkSize);
        if (getTag() != null && TYPE_CLEANER.equals(getTag())) {
            resultIntent.putExtra("intent_route_tag", TYPE_CLEANER);
            AnalyticsUtils.logEvent("CATEGORY_DIALOG:call_cleaner", "DIALOG_SHOW", null);
        }
    }

    private void showBoostGuide() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A boost percent of 37 becomes the string "37%", and the spans below cover exactly that
        // string.
        String percent = CleanPolicy.getBoostPercent(context.getApplicationContext()) + "%";
        sb.append(percent);
        sb.append(" ");
        sb.append(context.getString(R.string.boost_needed));
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.auto_clean_highlight)), 0, percent.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.highlight)), 0, percent.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        titleText.setText(R.string.boost);
        contentImage.setImageResource(R.drawable.guide_boost2);
        contentText.setText(sb);
        actionButton.setText(R.string.boost_now);

        resultIntent = new Intent(context, BoostResultActivity.class);
        // nextInt(25)+5 gives 5 to 29 percent of SystemUtils.getTotalMemory, truncated to int. For
        // example, a draw of 10 gives about 15% of the total.
        resultIntent.putExtra("result", (int) ((new Random().nextInt(25) + 5) * 0.01f * SystemUtils.getTotalMemory(context)));
        if (getTag() != null && TYPE_BOOSTER.equals(getTag())) {
            resultIntent.putExtra("intent_route_tag", TYPE_BOOSTER);
            AnalyticsUtils.logEvent("CATEGORY_DIALOG:call_booster", "DIALOG_SHOW", null);
        }
    }

    private void onActionClicked() {
        // resultIntent stays null when dispatchType took its default branch, so a click then only
        // hides the overlay.
        if (context != null && resultIntent != null) {
            String intentRouteTag = null;
            // Maps the tag to the route name for the click event; an unknown or null tag leaves it
            // null and skips that event.
            if (TYPE_BATTERY.equals(getTag())) {
                intentRouteTag = "call_battery";
            } else if (TYPE_COOLER.equals(getTag())) {
                intentRouteTag = "call_cooler";
            } else if (TYPE_CLEANER.equals(getTag())) {
                intentRouteTag = "call_cleaner";
            } else if (TYPE_BOOSTER.equals(getTag())) {
                intentRouteTag = "call_booster";
            } else if (TYPE_EXIST_BATTERY.equals(getTag())) {
                intentRouteTag = "exist_battery";
            }

            // Type 3 logs its own install click in addition to any route event.
            if (type == 3) {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:install", "DIALOG_CLICK", null);
            }
            if (!TextUtils.isEmpty(intentRouteTag)) {
                AnalyticsUtils.logEvent("CATEGORY_DIALOG:" + intentRouteTag, "DIALOG_CLICK", null);
            }

            // Stores the current time under the CleanPolicy key for types 2, 1 and 0; type 3
            // stores no time.
            if (type == 2) {
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                        .putLong(CleanPolicy.KEY_LATEST_CLEANED, System.currentTimeMillis()).apply();
            } else if (type == 1) {
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                        .putLong(CleanPolicy.KEY_LATEST_BOOSTED, System.currentTimeMillis()).apply();
            } else if (type == 0) {
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                        .putLong(CleanPolicy.KEY_LATEST_COOLED, System.currentTimeMillis()).apply();
            }

            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an Activity.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(resultIntent);
        }
    }
}
