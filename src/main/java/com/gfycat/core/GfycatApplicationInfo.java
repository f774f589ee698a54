/*
 * Immutable holder of a client id and client secret, both set once in the constructor.
 */
package com.gfycat.core;

public class GfycatApplicationInfo {
    public final String clientId;
    public final String clientSecret;

    public GfycatApplicationInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
