package com.gartabex.android.interfaces;

import com.gartabex.network.responses.TrendingGifsResponse;

/**
 * Taps on a GIF of a GIF list.
 */
public interface FavoriteGifInterface {

    void onItemClicked(int position, TrendingGifsResponse.GifImage gifImage);
}
