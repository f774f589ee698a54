/*
 * Binds a list of sticker pack entitlements to list rows, one row per entitlement. Each row shows
 * a title (the store's promo product name when one exists, otherwise the pack id), the brand name
 * and the pack's store image. A downloaded pack gets an enable switch, and any other pack gets a
 * download button. Switch toggles and button taps are passed to the StickerStoreInterface given at
 * construction, which decides what happens next. Row ids come from mIdMap, which only setStickers
 * rebuilds from list positions; addAll and setStickersGroupList change the list without touching
 * that map.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.StickerStoreInterface;
import com.gartabex.billing.Product;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyStickerStoreAdapter extends BaseAdapter {

    private static String TAG = MyStickerStoreAdapter.class.getSimpleName();

    private final LayoutInflater inflater;

    private Context context;

    /**
     * Held by reference as passed in; addAll appends to this same list object.
     */
    private List<StickersResponse.StickerEntitlement> stickersGroupList;

    private GartaBexAPI gartaBexApi;

    private StickerStoreInterface stickerStoreInterface;



    public MyStickerStoreAdapter(Context context, GartaBexAPI api,
                                 List<StickersResponse.StickerEntitlement> stickersGroupList,
                                 StickerStoreInterface stickerStoreInterface) {
        this.context = context;
        this.stickersGroupList = stickersGroupList;
        this.gartaBexApi = api;
        this.stickerStoreInterface = stickerStoreInterface;

        // The inflater is fetched once here and reused for every new row in getView.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return stickersGroupList.size();
    }

    @Override
    public StickersResponse.StickerEntitlement getItem(int position) {
        return stickersGroupList.get(position);
    }


    final int INVALID_ID = -1;
    /**
     * Maps each entitlement to the index it had when setStickers last ran; getItemId reads ids
     * from here.
     */
    HashMap<StickersResponse.StickerEntitlement, Integer> mIdMap = new HashMap<StickersResponse.StickerEntitlement, Integer>();


    /**
     * Positions are bounds-checked against the map size, not the list size. Example: after
     * setStickers([A, B, C]) the map holds A→0, B→1, C→2, so getItemId(1) returns 1 and
     * getItemId(3) returns INVALID_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }

        StickersResponse.StickerEntitlement item = getItem(position);
        return mIdMap.get(item);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StickerStoreViewHolder stickerViewHolder;

        final StickersResponse.StickerEntitlement stickerGroup = getItem(position);

        // The promo product lookup runs on every bind, including binds of recycled rows.
        Product product = gartaBexApi.getStoreService().getPromoProduct(null, stickerGroup.getCode());
        // A new row is inflated only when there is no recycled view; the holder caches the
        // findViewById results in the view's tag so later binds skip those lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_sticker, parent, false);
            stickerViewHolder = new StickerStoreViewHolder();
            stickerViewHolder.stickerImageView = (ImageView) convertView.findViewById(R.id.sticker_imageView);
            stickerViewHolder.stickerTitle = (TextView) convertView.findViewById(R.id.sticker_title_textView);
            stickerViewHolder.stickerCompany = (TextView) convertView.findViewById(R.id.sticker_subtitle_textView);
            stickerViewHolder.stickerButton = (Button) convertView.findViewById(R.id.sticker_button);
            stickerViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_sticker_bar);
            stickerViewHolder.downloadedSticker = (ImageView) convertView.findViewById(R.id.sticker_store_imageView);
            stickerViewHolder.reorderListImageView = (ImageView) convertView.findViewById(R.id.reorder_list_imageview);
            stickerViewHolder.stickerPackEnableSwitch = (SwitchCompat) convertView.findViewById(R.id.sticker_selection);


            convertView.setTag(stickerViewHolder);
        } else {
            stickerViewHolder = (StickerStoreViewHolder) convertView.getTag();
        }


        Logger.debug("StickerStoreAdapter", "product is null " + (product == null));

        if (product == null) { // no promo product: fall back to the pack id as title
            stickerViewHolder.stickerTitle.setText(stickerGroup.getStickerAsset().getStickerInformation().getPackId());

            stickerViewHolder.stickerCompany.setText(stickerGroup.getStickerAsset().getStickerInformation().getBrandName());
        } else {
            stickerViewHolder.stickerTitle.setText(product.getName());

            stickerViewHolder.stickerCompany.setText(stickerGroup.getStickerAsset().getStickerInformation().getBrandName());
        }


        // Download state decides whether the switch or the button is visible. The progress bar is
        // hidden in both branches, so a recycled row never keeps a spinner from the pack it showed
        // before.
        if (gartaBexApi.getStickerStoreService().isStickersDownloaded(stickerGroup)) {
            stickerViewHolder.stickerButton.setVisibility(View.GONE);
            stickerViewHolder.stickerPackEnableSwitch.setVisibility(View.VISIBLE);

            // The listener is replaced on every bind, so it captures this row's position and
            // entitlement rather than those of the row the view was last used for.
            stickerViewHolder.stickerPackEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton adapterView, boolean isChecked) {
                    Logger.debug(TAG, "Switch Toggled at position: " + position + ", isChecked: " + isChecked
                        + ", stickerGroup.getCode(): " + stickerGroup.getCode() + ", stickerGroup.getId(): " + stickerGroup.getId());
                    // The enabled flag is changed on the entitlement object in memory, and the
                    // interface is then told that some pack's status changed.
                    stickerGroup.setEnabled(isChecked);
                    stickerStoreInterface.onStickerPackBooleanStatusChange();
                }
            });
            stickerViewHolder.stickerPackEnableSwitch.setChecked(stickerGroup.isEnabled());
            stickerViewHolder.progressBar.setVisibility(View.GONE);
        } else {
            stickerViewHolder.stickerButton.setVisibility(View.VISIBLE);
            stickerViewHolder.stickerPackEnableSwitch.setVisibility(View.GONE);
            stickerViewHolder.progressBar.setVisibility(View.GONE);

            // The anonymous listener can only capture a final or effectively final local, and
            // stickerViewHolder is assigned in two branches, so a final copy is taken here.
            final StickerStoreViewHolder stickerViewHolder1 = stickerViewHolder;
            stickerViewHolder.stickerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button and switch are swapped for the progress bar at once. The
                    // interface then receives the entitlement along with the progress bar and the
                    // button views.
                    stickerViewHolder1.progressBar.setVisibility(View.VISIBLE);
                    stickerViewHolder1.stickerButton.setVisibility(View.GONE);
                    stickerViewHolder1.stickerPackEnableSwitch.setVisibility(View.GONE);

                    stickerStoreInterface.onStickerButtonClicked(getItem(position), stickerViewHolder1.progressBar,
                            stickerViewHolder1.stickerButton);
                    // Logs an analytics event that carries the screen name and the pack id of the
                    // tapped row.
                    HashMap<String, String> tagProperties = new HashMap<>();
                    tagProperties.put("screenname", "MyStickersFragment");
                    tagProperties.put("packid", stickerGroup.getStickerAsset().getStickerInformation().getPackId());
                    gartaBexApi.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("stickerStorePackDownloadButtonTapped", tagProperties);

                }
            });
        }
        // The placeholder is set first, so a recycled row starts from it rather than from the
        // previous pack's image, and then the image loader is asked for this pack's store image.
        stickerViewHolder.stickerImageView.setVisibility(View.VISIBLE);
        stickerViewHolder.stickerImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stickers_placeholder));

        gartaBexApi.getImageLoaderService().getImage(stickerGroup.getStickerAsset().getStickerInformation().getStoreImage(),
                stickerViewHolder.stickerImageView);

        stickerViewHolder.reorderListImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Masking with ACTION_MASK strips the pointer index bits, so ACTION_DOWN is
                // recognized however many pointers are down.
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN) {
                    Logger.debug(TAG, "stickerViewHolder.reorderListImageView onTouch MotionEvent.ACTION_DOWN");
                }

                // Returning false leaves the touch unconsumed, so it still reaches any other
                // handler for the event.
                return false;
            }
        });
        return convertView;
    }

    /**
     * Appends to the list in place without updating mIdMap and without notifying the view.
     */
    public void addAll(List<StickersResponse.StickerEntitlement> stickers) {
        stickersGroupList.addAll(stickers);
    }


    /**
     * Clears the map before adopting the new list, so entries from the old list cannot remain.
     * Each item is then mapped to its index; for example, [X, Y] gives X→0 and Y→1.
     */
    public void setStickers(ArrayList<StickersResponse.StickerEntitlement> stickersGroupList) {
        mIdMap.clear();
        this.stickersGroupList = stickersGroupList;

        for (int i = 0; i < stickersGroupList.size(); i++){
            mIdMap.put(stickersGroupList.get(i), i);
        }
    }

    public List<StickersResponse.StickerEntitlement> getStickersGroupList() {
        return stickersGroupList;
    }

    /**
     * Replaces the list only; mIdMap keeps the ids from the last setStickers call.
     */
    public void setStickersGroupList(List<StickersResponse.StickerEntitlement> stickersGroupList) {
        this.stickersGroupList = stickersGroupList;
    }

    /**
     * Declares that ids stay tied to items, and getItemId serves those ids from mIdMap.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    private class StickerStoreViewHolder {
        ImageView stickerImageView;

        TextView stickerTitle;

        TextView stickerCompany;

        Button stickerButton;

        ProgressBar progressBar;

        ImageView downloadedSticker;

        ImageView reorderListImageView;

        SwitchCompat stickerPackEnableSwitch;
    }

}
