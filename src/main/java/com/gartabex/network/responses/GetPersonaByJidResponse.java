/*
 * Reads one persona from the body's persona key through PersonaBody.getPersona. The nested Persona
 * adds no fields to UserWithPersonasResponse.Persona.
 */
package com.gartabex.network.responses;

/** {"persona": Persona} */
public class GetPersonaByJidResponse extends Response<GetPersonaByJidResponse.PersonaBody> {

    public GetPersonaByJidResponse() {
        super(GetPersonaByJidResponse.PersonaBody.class);
    }

    public static class PersonaBody {
        private Persona persona;

        public Persona getPersona() {
            return persona;
        }
    }

    public static class Persona extends UserWithPersonasResponse.Persona {
    }
}
