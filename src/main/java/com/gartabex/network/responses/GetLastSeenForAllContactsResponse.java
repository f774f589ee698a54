/*
 * Reads last-seen data through two wrapper levels: PersonaData holds Personas, which holds the
 * Persona array. Callers therefore reach the array with getPersonas().getPersonas(), checking each
 * level for null on the way.
 */
package com.gartabex.network.responses;

/** {"personas": {"personas": [Persona]}} */
public class GetLastSeenForAllContactsResponse extends Response<GetLastSeenForAllContactsResponse.PersonaData> {

    public GetLastSeenForAllContactsResponse() {
        super(GetLastSeenForAllContactsResponse.PersonaData.class);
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
