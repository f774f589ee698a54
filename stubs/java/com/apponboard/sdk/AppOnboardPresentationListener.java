// Stand-in for the AppOnboard SDK's presentation callback.
package com.apponboard.sdk;

public interface AppOnboardPresentationListener {
    void onAppOnboardPresentationFinished(AppOnboardPresentationResult result);
}
