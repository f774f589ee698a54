/*
 * Declares success and failure callbacks for Firebase configuration loading.
 */
package com.gartabex.configuration;

public interface FireBaseConfigurationListener {

    void onFireBaseConfigurationLoaded();

    void onFireBaseConfigurationLoadingFailed();
}
