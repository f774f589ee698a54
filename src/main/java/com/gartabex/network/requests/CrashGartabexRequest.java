/*
 * Sends a crash report. The package version, version code and stack trace are wrapped in a private
 * body object that the base class serializes as JSON.
 */
package com.gartabex.network.requests;

public class CrashGartabexRequest extends GartabexRequest {

    public CrashGartabexRequest(String url, String method, String packageVersion, String packageVersionCode, String stackTrace) {
        super(url, method, new Crash(packageVersion, packageVersionCode, stackTrace));
    }

    /**
     * Private, so only this request's constructor can build it.
     */
    private static class Crash {
        private final String packageVersion;
        private final String packageVersionCode;
        private final String stackTrace;

        Crash(String packageVersion, String packageVersionCode, String stackTrace) {
            this.packageVersion = packageVersion;
            this.packageVersionCode = packageVersionCode;
            this.stackTrace = stackTrace;
        }
    }
}
