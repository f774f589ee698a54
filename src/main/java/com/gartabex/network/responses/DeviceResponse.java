/*
 * Holds a device reply, with its type given as plain Object.
 */
package com.gartabex.network.responses;

public class DeviceResponse extends Response<Object> {

    public DeviceResponse() {
        super(Object.class);
    }
}
