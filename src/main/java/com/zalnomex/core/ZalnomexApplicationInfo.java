package com.zalnomex.core;

/**
 * Holds the client credentials exactly as passed; neither field is checked.
 */
public class ZalnomexApplicationInfo {
    public final String clientId;
    public final String clientSecret;

    public ZalnomexApplicationInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
