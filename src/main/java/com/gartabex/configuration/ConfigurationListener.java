/*
 * Declares callbacks for configuration loading succeeding or failing.
 */
package com.gartabex.configuration;

public interface ConfigurationListener {

    void onConfigurationLoaded();

    void onConfigurationLoadingFailed();
}
