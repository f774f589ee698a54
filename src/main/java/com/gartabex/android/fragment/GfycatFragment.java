/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.gartabex.android.fragment;

public class GfycatFragment {
}
