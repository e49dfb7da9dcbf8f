/*
 * Consent screen whose agree and disagree buttons set the result and finish. Its text carries the
 * policy name as a tappable, colored link that opens the policy page in WebViewActivity.
 */
package com.xxx.czean.mazzer;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.SystemUtils;

/**
 * Consent screen that reports agree as RESULT_OK and disagree as RESULT_CANCELED to the caller.
 */
public class PrivacyPolicyActivity extends ToolbarActivity implements View.OnClickListener {

    private TextView linkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy_activity);
        SystemUtils.setLayoutStableFlag(this);
        findViewById(R.id.disagree).setOnClickListener(this);
        findViewById(R.id.agree).setOnClickListener(this);

        linkView = findViewById(R.id.link);
        setupPolicyLink();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disagree:
                // RESULT_CANCELED is the same result a back press gives, so the caller cannot tell
                // the two apart.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.agree:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    private void setupPolicyLink() {
        String template = getString(R.string.privacy_policy_content8);
        String action = getString(R.string.splash_privacy_policy);
        // The formatted text must contain the policy name, because indexOf returns -1 otherwise
        // and setSpan rejects a negative start.
        String content = String.format(template, action);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(content);
        ClickableSpan span = new PolicyLinkSpan(this);
        int index = content.indexOf(action);
        // Both spans cover exactly the first occurrence of the policy name; EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge outside the link.
        ssb.setSpan(span, index, index + action.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.main_recom_card_btn_color_danger)),
                index, index + action.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView.setText(ssb);
        // Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Static nested class that holds an explicit activity reference; a tap opens WebViewActivity
     * with the policy name as the title and the terms_privacy string as the page.
     */
    static class PolicyLinkSpan extends ClickableSpan {

        final PrivacyPolicyActivity activity;

        PolicyLinkSpan(PrivacyPolicyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            WebViewActivity.start(activity, activity.getString(R.string.splash_privacy_policy),
                    activity.getString(R.string.terms_privacy));
        }
    }
}
