/*
 * Shows a grid of favourite GIFs, downloading each row's file through the image loader and
 * displaying it once it arrives. onBindViewHolder frees the previous drawable, then requests the
 * still image on low-end devices or the downsampled animation otherwise, and records that URL in
 * the holder. The download callbacks compare against the recorded URL, so a late result for an
 * earlier binding is dropped. setFavoritesGifs replaces the list with a copy and refreshes every
 * row. Taps go to the FavoriteGifInterface with the row's position and item.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.FavoriteGifInterface;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.TrendingGifsResponse;
import com.gartabex.npi.GartaBexAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FavoriteGifAdapater extends RecyclerView.Adapter<FavoriteGifAdapater.GifViewHolder> {

    protected class GifViewHolder extends RecyclerView.ViewHolder {

        private GifImageView gifImageView;
        private FrameLayout gifFrameLayout;
        /**
         * URL most recently requested for this holder. The callbacks check it because a recycled
         * holder may be rebound to another GIF before its earlier download finishes.
         */
        private String boundUrl;

        public GifViewHolder(View itemView) {
            super(itemView);
            gifImageView = (GifImageView) itemView.findViewById(R.id.gif_view);
            gifFrameLayout = (FrameLayout) itemView.findViewById(R.id.gif_frameLayout);
        }
    }

    private final Context context;
    private final ImageLoaderService imageLoader;
    /**
     * Starts as the list passed to the constructor, kept by reference. setFavoritesGifs swaps in a
     * private copy.
     */
    private List<TrendingGifsResponse.GifImage> favoriteGifs;
    private LayoutInflater inflater;
    private FavoriteGifInterface favoriteGifInterface;

    private boolean shouldPlay;

    private final GartaBexAPI gartaBexApi;

    public FavoriteGifAdapater(Context context, GartaBexAPI gartaBexAPI,
                               FavoriteGifInterface favoriteGifInterface, List<TrendingGifsResponse.GifImage> favorites) {
        this.context = context;
        this.gartaBexApi = gartaBexAPI;
        this.favoriteGifs = favorites;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = gartaBexAPI.getImageLoaderService();
        this.favoriteGifInterface = favoriteGifInterface;
    }

    @Override
    public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gif_grid_item_layout, parent, false);
        return new GifViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GifViewHolder holder, final int position) {
        final TrendingGifsResponse.GifImage gifImage = getItem(position);

        // The cast relies on the view holding only a GifDrawable or nothing. Recycling releases
        // the previous GIF's decoded data before the holder is reused.
        GifDrawable drawable = (GifDrawable)holder.gifImageView.getDrawable();

        if (drawable != null) {
            drawable.recycle();
        }
        // Undoes the INVISIBLE state left by an earlier failed load when the holder is reused.
        holder.gifImageView.setVisibility(View.VISIBLE);

        // low-end devices load the still image instead of the downsampled gif
        if (GeneralUtil.isLowEndDevice(context)) {
            final String url = gifImage.getGifImages().getOriginalStill().getUrl();
            holder.boundUrl = url;

            imageLoader.getImageGifFromMessage(url, new GifCallback() {
                @Override
                public void onSuccess(File temporaryFile) {
                    // If the holder has since been bound to another URL, this file belongs to an
                    // old binding and would overwrite the new row's image.
                    if (!url.equals(holder.boundUrl)) {
                        return;
                    }
                    try {
                        // If decoding throws, the error is only printed and the view's drawable is
                        // left unchanged.
                        GifDrawable gifFromFile = new GifDrawable(temporaryFile);
                        holder.gifImageView.setImageDrawable(gifFromFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure() {
                    if (!url.equals(holder.boundUrl)) {
                        return;
                    }
                    // Hiding the view leaves an empty cell for a GIF that could not be downloaded.
                    holder.gifImageView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // Same flow as the low-end branch, but using the fixed-width downsampled rendition.
            final String url = gifImage.getGifImages().getFixedWidthDownsampled().getUrl();
            holder.boundUrl = url;
            imageLoader.getImageGifFromMessage(url, new GifCallback() {
                @Override
                public void onSuccess(File temporaryFile) {
                    if (!url.equals(holder.boundUrl)) {
                        return;
                    }
                    try {
                        GifDrawable gifFromFile = new GifDrawable(temporaryFile);
                        holder.gifImageView.setImageDrawable(gifFromFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    if (!url.equals(holder.boundUrl)) {
                        return;
                    }
                    holder.gifImageView.setVisibility(View.INVISIBLE);
                }
            });
        }

        holder.gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position and item captured when this row was bound.
                favoriteGifInterface.onItemClicked(position, gifImage);
            }
        });
    }

    private TrendingGifsResponse.GifImage getItem(int position) {
        return favoriteGifs.get(position);
    }

    @Override
    public int getItemCount() {
        return favoriteGifs.size();
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the grid until this is
     * called again.
     */
    public void setFavoritesGifs (List<TrendingGifsResponse.GifImage> favoritesGifs) {
        this.favoriteGifs = new ArrayList<>(favoritesGifs);
        notifyDataSetChanged();
    }

    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
        notifyDataSetChanged();
    }

    // Method converts pixels to dp
    public static float convertPixelsToDp(float px, Context context){
        return px / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
