/*
 * Shows one pack's stickers as a grid, one cell per sticker URL string in listOfStickers. That
 * list starts empty until setListOfStickers supplies one. Each bind asks the image loader for the
 * sticker by URL and pack id, with a placeholder. The cell becomes clickable only when the adapter
 * is selectable, has a tray callback, and the logged-in user holds the entitlement for the pack
 * code. A click resolves the sticker to a local file through the sticker store service. It then
 * reports either the file URI or the original URL to StickerTrayInterface, along with the pack id
 * and a name cut from the URL.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.StickerTrayInterface;
import com.gartabex.data.User;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.StickerViewHolder> {

    private static String TAG = "StickersAdapter";
    private Context context;
    private LayoutInflater inflater;
    private ImageLoaderService imageLoaderService;
    private List<String> listOfStickers;
    /**
     * The pack's id keys image loading and local file lookup, and its code is checked for
     * entitlement.
     */
    private final StickersResponse.StickerEntitlement stickerGroup;
    /**
     * When false, no click listener is set on cells and clicks are ignored.
     */
    private boolean isItemSelectable;
    private StickerTrayInterface stickerTrayInterface;
    private GartaBexAPI gartaBexAPI;

    public StickersAdapter(Context context, ImageLoaderService imageLoaderService, final StickersResponse.StickerEntitlement stickerGroup, final boolean isItemSelectable, StickerTrayInterface stickerTrayInterface) {

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoaderService = imageLoaderService;
        this.listOfStickers = new ArrayList<>();
        this.stickerGroup = stickerGroup;
        this.isItemSelectable = isItemSelectable;
        this.stickerTrayInterface = stickerTrayInterface;
        // The application context must be a GartaBexApplication, or this cast throws
        // ClassCastException.
        gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
    }

    @Override
    public int getItemCount() {
        return listOfStickers.size();
    }

    public String getItem(int position) {
        return listOfStickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        View v = inflater.inflate(R.layout.sticker_grid_item_layout, viewGroup, false);

        return new StickerViewHolder(v);
    }


    @Override
    public void onBindViewHolder(StickerViewHolder stickerViewHolder, final int position) {

        String sticker = getItem(position);

        imageLoaderService.getSticker(sticker, this.stickerGroup.getStickerAsset().getStickerInformation().getPackId(), context.getResources().getDrawable(R.drawable.ic_stickers_placeholder), stickerViewHolder.gifImageView);

        StickerClickListener listener = new StickerClickListener(position);

        // Entitlement is checked on every bind against the current logged-in user, so a pack the
        // user does not hold renders without a click handler.
        if (this.isItemSelectable && stickerTrayInterface != null) {
            User loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();
            if (EntitlementUtil.hasEntitlement(loggedInUser, stickerGroup.getCode())) {

                stickerViewHolder.gifFrameLayout.setOnClickListener(listener);
            }
        }

    }

    protected class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView gifImageView;
        private FrameLayout gifFrameLayout;

        public StickerViewHolder(View v) {
            super(v);
            gifImageView = (ImageView) v.findViewById(R.id.sticker_view);
            gifFrameLayout = (FrameLayout) v.findViewById(R.id.gif_frameLayout);
        }
    }


    /**
     * Replaces the list reference; the adapter is not notified here.
     */
    public void setListOfStickers(List<String> stickers) {
        this.listOfStickers = stickers;
    }

    public String getGroup() {

        return stickerGroup.getStickerAsset().getStickerInformation().getPackId();
    }

    private class StickerClickListener implements View.OnClickListener {

        private int position;


        public StickerClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            String sticker = listOfStickers.get(position);

            final int itemId = v.getId();
            // Repeats the bind-time conditions, and also requires the clicked view to be the frame
            // layout and the API to be non-null.
            if (itemId == R.id.gif_frameLayout
                    && StickersAdapter.this.isItemSelectable
                    && StickersAdapter.this.gartaBexAPI != null
                    && StickersAdapter.this.stickerTrayInterface != null) {

                final File stickerFile = StickersAdapter.this.gartaBexAPI.getStickerStoreService().getStickersLocalUrl(sticker, stickerGroup.getStickerAsset().getStickerInformation().getPackId());

                Logger.debug(TAG, "stickerFile " + stickerFile);

                // Example: ".../happy.png" gives "happy". A string without a slash is kept whole,
                // since lastIndexOf returns -1 and substring starts at 0. replace drops every
                // ".png", not only a trailing one.
                String stickerName = sticker.substring(sticker.lastIndexOf("/") + 1);
                stickerName = stickerName.replace(".png", "");

                Logger.debug(TAG, "stickerUrl: " + sticker + ", stickerName: " + stickerName);

                if ((stickerFile != null) && stickerFile.exists()) {
                    StickersAdapter.this.stickerTrayInterface.onStickerSelected(Uri.fromFile(stickerFile).toString(), stickerGroup.getStickerAsset().getStickerInformation().getPackId(), stickerName);
                }
                else {
                    StickersAdapter.this.stickerTrayInterface.onStickerSelected(sticker, stickerGroup.getStickerAsset().getStickerInformation().getPackId(), stickerName);
                }

            }
        }
    }
}
