/*
 * Displays a caller-owned list of emojitones, loading each image through the API's image loader
 * and reporting taps to an optional listener. The list is kept by reference, so the caller must
 * use the adapter's notify methods after changing it. Null entries are allowed: they get no image
 * load and no click handling. The listener is read when a row is bound, so setting it affects only
 * rows bound afterwards.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartabex.android.R;
import com.gartabex.data.Emojitone;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.List;

public class EmojitonesAdapter extends RecyclerView.Adapter<EmojitonesAdapter.EmojitonesViewHolder>{

    private static final String TAG = "EmojitonesAdapter";

    public class EmojitonesViewHolder extends RecyclerView.ViewHolder{

        ImageView emojitonesImageView;
        LinearLayout emojiLinearLayout;

        public EmojitonesViewHolder(View itemView) {
            super(itemView);

            emojitonesImageView = (ImageView) itemView.findViewById(R.id.emojitone_imageView);
            emojiLinearLayout = (LinearLayout) itemView.findViewById(R.id.emojitones_item_linearLayout);
        }
    }

    private final Activity activity;
    private final GartaBexAPI gartaBexAPI;
    private final LayoutInflater inflater;


    private OnEmojitoneClicked onEmojitoneClicked;
    private final List<Emojitone> emojitones;

    /**
     * Takes effect only for rows bound after this call. Rows already on screen keep whatever
     * listener they had until they are rebound.
     */
    public void setOnEmojitoneClicked(final OnEmojitoneClicked onEmojitoneClicked) {
        this.onEmojitoneClicked = onEmojitoneClicked;
    }

    public EmojitonesAdapter(final Activity activity, final GartaBexAPI gartaBexAPI,
                             final LayoutInflater inflater, final List<Emojitone> emojitones) {
        this.activity = activity;
        this.gartaBexAPI = gartaBexAPI;
        this.inflater = inflater;
        this.emojitones = emojitones;
    }


    @Override
    public EmojitonesAdapter.EmojitonesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.emojitones_item_view, parent, false);
        return new EmojitonesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EmojitonesAdapter.EmojitonesViewHolder holder, final int position) {

        Logger.debug(TAG, "onBindViewHolder  position " + position);

        // For a null entry the click listener is cleared, so a recycled row cannot report taps for
        // an entry it no longer shows.
        if(emojitones.get(position) != null) {
            final Emojitone emojitone = emojitones.get(position);
            gartaBexAPI.getImageLoaderService().loadEmojitone(emojitone, holder.emojitonesImageView);
            if (onEmojitoneClicked != null) {
                holder.emojiLinearLayout.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The position is captured at bind time, but the entry is read from the
                        // list at click time. The callback therefore gets whatever the list holds
                        // at that index when the row is tapped.
                        onEmojitoneClicked.onEmojitoneClicked(position, emojitones.get(position));
                    }
                });
            }
        } else {
            Logger.debug(TAG, "null emojitone on pos " + position);
            holder.emojiLinearLayout.setOnClickListener(null);
        }
    }

    /**
     * Clearing the image stops a reused row from briefly showing the previous emojitone before the
     * loader fills it in.
     */
    @Override
    public void onViewRecycled(EmojitonesViewHolder holder) {
        super.onViewRecycled(holder);
        holder.emojitonesImageView.setImageDrawable(null);
    }

    @Override
    public int getItemCount() {
        return emojitones.size();
    }

    public static interface OnEmojitoneClicked {
        void onEmojitoneClicked(int position, Emojitone emojitone);
    }

}
