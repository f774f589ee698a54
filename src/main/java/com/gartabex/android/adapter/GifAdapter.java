/*
 * Shows a grid of GIFs from a list of `TrendingGifsResponse.GifImage` entries in a RecyclerView.
 * On each bind it picks a rendition based on `GeneralUtil.isLowEndDevice`: the original still on
 * low-end devices, the fixed-width downsampled one otherwise. It then tags the `GifImageView` with
 * that URL and asks `ImageLoaderService` for the file. A loaded file is decoded into a
 * `GifDrawable` by a `GifDecodeAsync` task off the main thread. The URL tag under `R.id.gif_view`
 * is the shared state that lets late load callbacks and decodes for a recycled holder be dropped,
 * and taps go to `FavoriteGifInterface` with the bound position and item.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.FavoriteGifInterface;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.TrendingGifsResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {

    /**
     * Backing list. `setGifs` swaps in the caller's list without copying it, `addGifs` appends to
     * whichever list is current, and `resetAdapter` installs a new empty one. Each of these then
     * calls `notifyDataSetChanged`, which redraws the whole grid.
     */
    private ArrayList<TrendingGifsResponse.GifImage> gifs;
    private final ImageLoaderService imageLoader;

    private LayoutInflater inflater;
    private Context context;
    private final FavoriteGifInterface favoriteGifInterface;
    private boolean shouldPlay = true;

    public GifAdapter(Context context, ImageLoaderService imageLoader, FavoriteGifInterface favGifInterface) {
        this.context = context;
        this.imageLoader = imageLoader;
        favoriteGifInterface = favGifInterface;
        gifs = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setGifs(ArrayList<TrendingGifsResponse.GifImage> gifs) {
        this.gifs = gifs;
        notifyDataSetChanged();
    }

    public void addGifs(ArrayList<TrendingGifsResponse.GifImage> gifs) {
        this.gifs.addAll(gifs);
        notifyDataSetChanged();
    }

    public void resetAdapter() {
        this.gifs = new ArrayList<TrendingGifsResponse.GifImage>();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing; for example, position 5 in a
     * list of 5 items gives null.
     */
    public TrendingGifsResponse.GifImage getItem(int position) {
        if (gifs != null && position >= 0 && position < gifs.size()) {
            return gifs.get(position);
        }
        return null;
    }

    @Override
    public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.gif_grid_item_layout, parent, false);

        return new GifViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final GifViewHolder holder, final int position) {

        final TrendingGifsResponse.GifImage gifImage = getItem(position);
        // Clears the old drawable and reshows the frame, since a recycled holder may still show an
        // earlier GIF or have its frame hidden by an earlier failure.
        holder.gifImageView.setImageDrawable(null);
        holder.gifFrameLayout.setVisibility(View.VISIBLE);

        // load gifs for low end devices
        if (GeneralUtil.isLowEndDevice(context)) {
            final String gifUrl = gifImage.getGifImages().getOriginalStill().getUrl();
            // The tag records the URL this holder now waits for. Each callback compares against
            // it, so a result for a URL the holder no longer shows is ignored after the view is
            // rebound.
            holder.gifImageView.setTag(R.id.gif_view, gifUrl);
            try {
                // The height arrives as a string; if it does not parse, the max height is left as
                // it was and loading still goes ahead. This branch uses the raw number without
                // density scaling.
                int gifH = Integer.parseInt(gifImage.getGifImages().getOriginalStill().getHeight());
                holder.gifImageView.setMaxHeight(gifH);
            } catch (NumberFormatException nfe) {
            }
            imageLoader.getImageGifFromMessage(gifUrl, new GifCallback() {
                @Override
                public void onSuccess(File gifFile) {
                    if (!gifUrl.equals(holder.gifImageView.getTag(R.id.gif_view))) return;
                    new GifDecodeAsync(holder.gifImageView).execute(gifFile);

                }

                @Override
                public void onFailure() {
                    if (!gifUrl.equals(holder.gifImageView.getTag(R.id.gif_view))) return;
                    holder.gifImageView.setVisibility(View.GONE);
                    // On low-end devices a failure hides both the image and its frame, collapsing
                    // the cell; the other branch hides only the image.
                    holder.gifFrameLayout.setVisibility(View.GONE);
                }
            });
        } else {
            final String gifUrl = gifImage.getGifImages().getFixedWidthDownsampled().getUrl();
            holder.gifImageView.setTag(R.id.gif_view, gifUrl);

            try {
                int gifH = Integer.parseInt(gifImage.getGifImages().getFixedWidthDownsampled().getHeight());
                // Converts the height to pixels so space is reserved before the GIF arrives; for
                // example, "100" at density 2.0 gives a minimum height of 200 px.
                float gifHeight = gifH * holder.gifImageView.getResources().getDisplayMetrics().density;
                holder.gifImageView.setMinimumHeight((int) gifHeight);
            } catch (NumberFormatException nfe) {
            }

            // A null or empty URL skips loading, leaving the cell with a cleared drawable and only
            // its reserved height.
            if (!TextUtils.isEmpty(gifUrl)) {
                imageLoader.getImageGifFromMessage(gifUrl, new GifCallback() {
                    @Override
                    public void onSuccess(File gifFile) {
                        if (!gifUrl.equals(holder.gifImageView.getTag(R.id.gif_view))) return;
                        new GifDecodeAsync(holder.gifImageView).execute(gifFile);
                    }

                    @Override
                    public void onFailure() {
                        if (!gifUrl.equals(holder.gifImageView.getTag(R.id.gif_view))) return;
                        holder.gifImageView.setVisibility(View.GONE);
                    }
                });
            }
        }

        // The listener is replaced on every bind so it captures this bind's position and item.
        holder.gifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteGifInterface.onItemClicked(position, gifImage);
            }
        });
    }

    protected class GifViewHolder extends RecyclerView.ViewHolder {

        private GifImageView gifImageView;
        private FrameLayout gifFrameLayout;

        public GifViewHolder(View view) {
            super(view);
            gifImageView = (GifImageView) view.findViewById(R.id.gif_view);
            gifFrameLayout = (FrameLayout) view.findViewById(R.id.gif_frameLayout);
        }
    }

    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
        notifyDataSetChanged();
    }

    /**
     * Decodes a downloaded GIF file on a background thread and applies the result only if the view
     * still waits for the same request.
     */
    private class GifDecodeAsync extends AsyncTask<File, Void, GifDrawable> {

        private final ImageView imageView;
        private final Object requestTag;

        public GifDecodeAsync(ImageView gifView) {
            imageView = gifView;
            // Captures the tag at construction, which happens inside the load callback right after
            // its URL check passed.
            requestTag = gifView.getTag(R.id.gif_view);
        }

        @Override
        protected GifDrawable doInBackground(File... params) {
            GifDrawable gifDrawable = null;
            try {
                // An I/O error or an out-of-memory error during decoding leaves the result null.
                gifDrawable = new GifDrawable(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError ome) {
            }
            return gifDrawable;
        }

        @Override
        protected void onPostExecute(GifDrawable gifDrawable) {
            // Compares the tag by identity with the object captured at construction; if the view
            // was re-tagged since then, the decoded drawable is discarded.
            if (imageView.getTag(R.id.gif_view) != requestTag) return;
            // Makes the view visible again even if an earlier failure hid it; a failed decode sets
            // a null drawable, so the cell stays blank.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(gifDrawable);
        }
    }

    /**
     * Divides by density relative to 160 dpi; for example, 320 px at 480 dpi gives 320 / 3 = about
     * 106.7 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }
}
