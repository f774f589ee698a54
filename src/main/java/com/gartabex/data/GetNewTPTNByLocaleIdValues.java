package com.gartabex.data;

/** The body of a request for a new number in a locale. */
public interface GetNewTPTNByLocaleIdValues {
}
