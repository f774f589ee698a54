/*
 * Declares access to the app's version name and integer version code.
 */
package com.gartabex.configuration;

public interface DeviceConfiguration {

    String getVersionName();

    int getVersionCode();
}
