package com.gartabex.npi;

/**
 * Something that holds resources and releases them when the library is torn down.
 */
public interface Destroyable {

    void destroy();
}
