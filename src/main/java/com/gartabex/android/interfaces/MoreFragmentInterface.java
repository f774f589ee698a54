package com.gartabex.android.interfaces;

/**
 * Host of the More tab.
 */
public interface MoreFragmentInterface {

}
