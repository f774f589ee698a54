// Stand-in for MoPub's banner view. No ad server is reachable here: a load shows a plain
// placeholder and reports onBannerLoaded.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    private String adUnitId;
    private Location location;
    private boolean autorefreshEnabled = true;
    private BannerAdListener bannerAdListener;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        this.autorefreshEnabled = enabled;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /**
     * Reports loaded at once and never reads the ad unit, location or autorefresh, whereas MoPub
     * uses them to fetch and refresh ads.
     */
    public void loadAd() {
        if (getChildCount() == 0) {
            android.widget.TextView placeholder = new android.widget.TextView(getContext());
            placeholder.setText("Ad");
            addView(placeholder);
        }
        if (bannerAdListener != null) {
            bannerAdListener.onBannerLoaded(this);
        }
    }

    public void destroy() {
        bannerAdListener = null;
        removeAllViews();
    }
}
