/*
 * Holds the configuration reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class ConfigurationResponse extends Response<Object> {

    public ConfigurationResponse() {
        super(Object.class);
    }
}
