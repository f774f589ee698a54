package com.gartabex.android.interfaces;

/**
 * Host of the favorites tab.
 */
public interface FavoritesInterface {

}
