/*
 * Unwraps tracked matchables from the _embedded key: Tracked holds Embedded, whose array reuses
 * MatchContactResponse.MatchContact. Each item therefore has value, type, matchable and persona
 * fields.
 */
package com.gartabex.network.responses;

/** {"_embedded": {"trackedMatchables": [MatchContact]}} */
public class TrackMatchablesResponse extends Response<TrackMatchablesResponse.Tracked> {

    public TrackMatchablesResponse() {
        super(TrackMatchablesResponse.Tracked.class);
    }

    public static class Tracked {
        private Embedded _embedded;

        public Embedded get_embedded() {
            return _embedded;
        }
    }

    public static class Embedded {
        private MatchContactResponse.MatchContact[] trackedMatchables;

        public MatchContactResponse.MatchContact[] getTrackedMatchables() {
            return trackedMatchables;
        }
    }
}
