/*
 * Supplies the three pages of a swipeable landing screen. Page 0 shows an image that opens
 * SettingsActivity when GeneralUtil.shouldOverrideDebug is set. Page 1 is a plain inflated layout.
 * Page 2 has sign-up and login buttons that start RegisterActivity or LoginActivity and then log
 * an analytics event through the GartaBexAPI passed in.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.neovisionaries.i18n.CountryCode;
import com.gartabex.android.R;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.activity.SettingsActivity;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;

public class AnimatedLandingPageAdapter extends SparkleMotionViewPagerAdapter {

    private static String TAG = "AnimatedLandingPageAdapter";

    private CountryCode countryCode;
    /**
     * Used only by the page 2 button listeners, to reach the analytics wrapper.
     */
    private GartaBexAPI gartaBexAPI;
    /**
     * Used only to launch SettingsActivity from page 0; page 2 uses the container's context
     * instead.
     */
    private Context context;

    public AnimatedLandingPageAdapter(CountryCode countryCode, GartaBexAPI gartaBexAPI, Context context) {
        this.countryCode = countryCode;
        this.gartaBexAPI = gartaBexAPI;
        this.context = context;
    }

    @Override
    protected View getView(int position, ViewGroup container) {

        View pageView;
        // Pages 0 and 2 are built by helpers and returned directly, while page 1 falls through to
        // the shared return.
        switch (position) {
            case 0:
                return buildFirstPage(container);
            case 1:
                // Passing the container with attachToRoot false gives the page its layout params
                // without adding it to the container.
                pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_truconnect_landing_page_2, container, false);
                break;
            case 2:
                return buildThirdPage(container);
            // Because getCount returns 3, this is reached only for a position outside 0..2, and it
            // yields an empty View.
            default:
                pageView = new View(container.getContext());
                break;
        }
        return pageView;
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getView.
        return 3;
    }

    private View buildFirstPage(ViewGroup container) {
        View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_truconnect_landing_page_1, container, false);
        ImageView gartaBexImage = (ImageView) pageView.findViewById(R.id.landing_page_1_gartabex_image);
        // The flag is read when the page is built, so a page built while it is off never gets the
        // listener.
        if (GeneralUtil.shouldOverrideDebug) {
            gartaBexImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(AnimatedLandingPageAdapter.this.context, SettingsActivity.class);
                    AnimatedLandingPageAdapter.this.context.startActivity(settingsIntent);
                }
            });
        }
        return pageView;
    }

    private View buildThirdPage(ViewGroup container) {
        View pageView;
        pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_truconnect_landing_page_3, container, false);
        // Declared final so the anonymous listeners can capture it; it shadows the context field
        // inside this method.
        final Context context = container.getContext();
        pageView.findViewById(R.id.landing_page_6_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch register activity
                Intent registerIntent = new Intent(context, RegisterActivity.class);
                context.startActivity(registerIntent);

                // A fresh map is built on each tap, with screenname "signInPrompt" and buttonid
                // "signInPrompt" for this button.
                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("screenname", "signInPrompt");
                attributes.put("buttonid", "signInPrompt");

                AnimatedLandingPageAdapter.this.gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("signUpTap", attributes);
            }
        });

        pageView.findViewById(R.id.landing_page_6_login_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch Login Activity
                Intent loginIntent = new Intent(context, LoginActivity.class);
                context.startActivity(loginIntent);

                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("screenname", "signInPrompt");
                attributes.put("buttonid", "logInPrompt");

                // Same path as sign-up but with event "loginTap" and buttonid "logInPrompt".
                AnimatedLandingPageAdapter.this.gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("loginTap", attributes);
            }
        });
        return pageView;
    }

}
