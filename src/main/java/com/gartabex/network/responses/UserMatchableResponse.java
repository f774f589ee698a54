/*
 * Reads the user's matchables through three levels: MatchablesBody holds Matchables, whose List
 * holds Matchable entries. Each entry carries a value, a type, a status and a links.self.reference
 * string.
 */
package com.gartabex.network.responses;

import java.util.List;

public class UserMatchableResponse extends Response<UserMatchableResponse.MatchablesBody> {

    public UserMatchableResponse() {
        super(UserMatchableResponse.MatchablesBody.class);
    }

    public static class MatchablesBody {
        private Matchables matchables;

        public Matchables getMatchables() {
            return matchables;
        }
    }

    public static class Matchables {
        /**
         * A List here, whereas UserWithPersonasResponse.User keeps its own Matchable type in an
         * array and without links.
         */
        private List<Matchable> matchables;

        public List<Matchable> getMatchables() {
            return matchables;
        }
    }

    public static class Matchable {
        private String value;
        private String type;
        private String status;
        private Links links;

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }

        public Links getLinks() {
            return links;
        }
    }

    public static class Links {
        private Self self;

        public Self getSelf() {
            return self;
        }
    }

    /**
     * Holds reference, while GetUserUrlResponse.Self holds selfRef. The two nested classes are
     * separate, unrelated types.
     */
    public static class Self {
        private String reference;

        public String getReference() {
            return reference;
        }
    }
}
