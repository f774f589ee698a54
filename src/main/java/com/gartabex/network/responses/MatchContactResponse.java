/*
 * Reads a top-level JSON array of MatchContact entries. Each entry pairs a submitted value and its
 * type string with a matchable flag and a Persona that reuses UserWithPersonasResponse.Persona
 * unchanged.
 */
package com.gartabex.network.responses;

public class MatchContactResponse extends Response<MatchContactResponse.MatchContact[]> {

    /**
     * These constants are meant for comparing against MatchContact.getType(). Because type is a
     * plain String, use equals rather than ==.
     */
    public static final String MATCH_TYPE_EMAIL = "EMAIL";
    public static final String MATCH_TYPE_TPTN = "TPTN";

    public MatchContactResponse() {
        super(MatchContactResponse.MatchContact[].class);
    }

    public static class MatchContact {
        private String value;
        private String type;
        private boolean matchable;
        private Persona persona;

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        public boolean isMatchable() {
            return matchable;
        }

        public Persona getPersona() {
            return persona;
        }
    }

    public static class Persona extends UserWithPersonasResponse.Persona {
    }
}
