/*
 * Reads matched personas through two wrapper levels: PersonaData holds Personas, which holds the
 * Persona array. Callers reach the array with getPersonas().getPersonas() and must null-check each
 * level.
 */
package com.gartabex.network.responses;

/** {"personas": {"personas": [Persona]}} */
public class MatchByJidContactsResponse extends Response<MatchByJidContactsResponse.PersonaData> {

    public MatchByJidContactsResponse() {
        super(MatchByJidContactsResponse.PersonaData.class);
    }

    public static class PersonaData {
        private Personas personas;

        public Personas getPersonas() {
            return personas;
        }
    }

    public static class Personas {
        private Persona[] personas;

        public Persona[] getPersonas() {
            return personas;
        }
    }

    /**
     * Adds nothing, so every field comes from UserWithPersonasResponse.Persona.
     */
    public static class Persona extends UserWithPersonasResponse.Persona {
    }
}
