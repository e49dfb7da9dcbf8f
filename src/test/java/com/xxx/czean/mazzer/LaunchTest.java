/*
 * Robolectric tests for app start: the consent screen on first launch, its terms link to the web
 * page, agreeing leading to home and its interstitial, disagreeing ending without home, and a
 * later launch going straight home. AppStart.launch starts the first screen and AppStart.follow
 * builds whatever screen it started next. Results are not passed between these separately built
 * activities automatically, so each test hands the policy screen's result code back to the start
 * screen by hand.
 */
package com.xxx.czean.mazzer;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.xxx.czean.mazzer.manager.AdmobNativeInterstitialAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start asks for consent, agree leads home and its open-self ad, disagree leaves, a second start goes home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartAsksConsentThenHomeAndSecondStartGoesHome() throws Exception {
        Activity splash = AppStart.launch();
        Activity policy = AppStart.follow(splash);
        assertTrue(policy instanceof PrivacyPolicyActivity);

        TextView link = (TextView) policy.findViewById(R.id.link);
        Spanned text = (Spanned) link.getText();
        // Clicking the first clickable span of the link text opens the web page with the terms
        // URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent web = shadowOf(policy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(policy.getString(R.string.terms_privacy), web.getStringExtra("url"));
        // Closed, the page removes the bridge that older platforms build into every WebView.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, web).setup();
        WebView view = (WebView) ((ViewGroup) page.get().findViewById(R.id.web_layout)).getChildAt(0);
        // The interface is added by hand so the test can see it gone after destroy.
        view.addJavascriptInterface(new Object(), "accessibilityTraversal");
        page.destroy();
        assertNull(shadowOf(view).getJavascriptInterface("accessibilityTraversal"));

        policy.findViewById(R.id.agree).performClick();
        // The policy's result code is delivered to the start screen, which then decides where to
        // go.
        shadowOf(splash).receiveResult(policy.getIntent(),
                shadowOf(policy).getResultCode(), null);
        Activity main = AppStart.follow(splash);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // The first screen started by home is the interstitial ad.
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdmobNativeInterstitialAdActivity.class.getName(), ad.getComponent().getClassName());
        AppStart.start(AdmobNativeInterstitialAdActivity.class, ad).findViewById(R.id.close_interstitial_btn).performClick();
        // Closing the ad leaves home running.
        assertFalse(main.isFinishing());
        for (int id : new int[]{R.id.statusView, R.id.junkContainer, R.id.boostContainer,
                R.id.trafficGuideContainer, R.id.coolerContainer, R.id.drawer_layout}) {
            assertNotNull(main.findViewById(id));
        }

        Activity again = AppStart.launch();
        // With consent stored, a new launch goes straight to MainActivity.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disagreeLeavesWithoutHome() throws Exception {
        Activity splash = AppStart.launch();
        Activity policy = AppStart.follow(splash);
        policy.findViewById(R.id.disagree).performClick();
        assertTrue(policy.isFinishing());
        shadowOf(splash).receiveResult(policy.getIntent(),
                shadowOf(policy).getResultCode(), null);
        // On disagree the start screen finishes and starts nothing.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Disagreeing stores no consent, so the next launch asks again.
        assertTrue(AppStart.follow(AppStart.launch()) instanceof PrivacyPolicyActivity);
    }
}
