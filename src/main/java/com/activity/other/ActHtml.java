/*
 * Shows either the terms of service or the privacy policy as scrollable plain text from string
 * resources, under a title bar with a back button. The policy text is a format string that
 * receives the privacy address from ActLogin, and web addresses in either text become tappable
 * links.
 */
package com.activity.other;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.activity.login.ActLogin;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * The terms of service (extra IsTemsKey true) or the privacy policy (false), shown from the app's
 * strings; the web address in the text opens in the browser.
 */
public class ActHtml extends ActBasic {
    public static final String TAG = "ActHtml";
    public static final String TERMS_KEY = "IsTemsKey";

    public ViewGroup container = null;
    public TextView titleView = null;
    public lxImg backButton = null;
    public ScrollView scrollView = null;
    public TextView contentView = null;

    @Override
    public void onLayoutInit() {
        container = getViewGroup(0);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setBackgroundColor(0xffffffff);

        // When the extra is missing, the default true shows the terms.
        boolean terms = getIntent().getBooleanExtra(TERMS_KEY, true);
        String termsStr = getString(R.string.privacyTermsServicesTxt);
        String policyStr = getString(R.string.privacyPolicyTxt);
        String content = terms ? getString(R.string.privacyTermsContent)
                : String.format(Locale.ENGLISH, getString(R.string.privacyPolicyContent), ActLogin.PRIVACY_URL);

        titleView = ViewFactory.addTextView(this, container, terms ? termsStr : policyStr, 0xff000000, 0, null);
        backButton = ViewFactory.addImgBtn(this, container, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        scrollView = new ScrollView(this);
        container.addView(scrollView);
        contentView = new TextView(this);
        scrollView.addView(contentView);
        contentView.setTextColor(0xff333333);
        contentView.setGravity(Gravity.START | Gravity.TOP);
        contentView.setText(content);
        // Linkify turns web addresses into link spans, and the movement method is what makes those
        // spans respond to taps.
        Linkify.addLinks(contentView, Linkify.WEB_URLS);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        if (titleView == null) {
            return;
        }
        // On 1080 x 1920, d is 91.8 and margin 27.54, so the scroll view is 1024.92 wide and
        // 1828.2 high below the title, with body text at 25.704 px against the title's 32.13.
        float d = Math.min(width, height) * 0.085f;
        float margin = d * 0.3f;
        AppUtils.setViewFrame(0, 0, width, d, titleView);
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        AppUtils.setViewFrame(margin, d, width - margin * 2, height - d, scrollView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.35f);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.28f);
    }
}
