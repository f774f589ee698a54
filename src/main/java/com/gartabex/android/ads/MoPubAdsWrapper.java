/*
 * Adapts a MoPub banner view to the app's interstitial interface. loadInterstitial builds a fresh
 * view from an AdCookie, the listener sets a loaded flag when that view reports success or
 * failure, and isInterstitialAvailable reads that flag. cleanUpInterstitialAd destroys the current
 * view and resets the flag, and both loadInterstitial and destroy call it.
 */
package com.gartabex.android.ads;

import android.location.Location;

import com.gartabex.ads.AdsWrapper;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Interstitials through MoPub: loads a medium ad view for an AdCookie and hands it to
 * InterstitialAdActivity once it has loaded.
 */
public class MoPubAdsWrapper implements AdsWrapper {

    /**
     * A BehaviorSubject replays its latest value, so a caller that subscribes after initAdsWrapper
     * still receives true.
     */
    private final BehaviorSubject<Boolean> sdkInitialized = BehaviorSubject.create();
    private MoPubView interstitial;
    private boolean interstitialLoaded;

    @Override
    public void initAdsWrapper(Object activity) {
        sdkInitialized.onNext(true);
    }

    @Override
    public void loadInterstitial(Object context, Object location) {
        if (!(context instanceof AdCookie)) {
            return;
        }
        AdCookie cookie = (AdCookie) context;
        // Destroys any earlier view before it is replaced, so only one ad view is held at a time.
        cleanUpInterstitialAd();
        MoPubView view = new MoPubView(cookie.getContext());
        view.setAdUnitId(cookie.getAdUnitId());
        if (location instanceof Location) {
            view.setLocation((Location) location);
        }
        view.setAutorefreshEnabled(false);
        view.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                // The identity check ties the flag to the current view: if a replaced view
                // finishes loading after a newer load began, the flag becomes false.
                interstitialLoaded = banner == interstitial;
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // A failure from a view that has already been replaced leaves the flag untouched.
                if (banner == interstitial) {
                    interstitialLoaded = false;
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });
        interstitial = view;
        view.loadAd();
    }

    @Override
    public boolean isInterstitialAvailable() {
        return interstitial != null && interstitialLoaded;
    }

    @Override
    public Object getInterstitial() {
        return interstitial;
    }

    @Override
    public void cleanUpInterstitialAd() {
        if (interstitial != null) {
            interstitial.destroy();
        }
        interstitial = null;
        interstitialLoaded = false;
    }

    @Override
    public Observable<Boolean> getSdkInitializedObservable() {
        return sdkInitialized;
    }

    @Override
    public void destroy() {
        cleanUpInterstitialAd();
    }
}
