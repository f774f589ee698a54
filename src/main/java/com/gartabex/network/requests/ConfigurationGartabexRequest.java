package com.gartabex.network.requests;

/** GET of the app configuration in the given locale (e.g. "en_US"), sent as Accept-Language. */
public class ConfigurationGartabexRequest extends GartabexRequest {

    public ConfigurationGartabexRequest(String url, String method, String locale) {
        super(url, method, null, false, new Header[]{new Header("Accept-Language", locale.replace('_', '-'))});
    }
}
