/*
 * Builds HTTPS base URLs for the API, config and upload hosts by putting a subdomain in front of a
 * base domain.
 */
package com.gfycat.core;

public class NetworkConfig {
    public static final String DEFAULT_DOMAIN = "gfycat.com";

    public static String buildApiUrl(String baseDomain) {
        // Only the API URL carries a version path, and each result ends with a slash.
        return "https://api." + baseDomain + "/v1/";
    }

    public static String buildConfigApiUrl(String baseDomain) {
        return "https://appdata." + baseDomain + "/";
    }

    public static String buildUploadUrl(String baseDomain) {
        return "https://filedrop." + baseDomain + "/";
    }
}
