/*
 * Shows a RecyclerView list of store sticker packs, one row per entitlement in the list the
 * adapter was given. For each row, onBindViewHolder looks up a promo product by the pack code to
 * choose the title and price label. It asks the sticker store service whether the pack is already
 * on the device, which picks between the download button and a downloaded marker, then loads the
 * pack's store image. Tapping the button passes the pack, its progress bar and its button to the
 * StickerStoreInterface callback and logs an analytics event. Tapping the row opens
 * DownloadStickerActivity with the pack, first sending a vendor analytics event for one vendor.
 * The list is shared by reference, so callers that change it through addAll or the setters are
 * left to notify the adapter themselves.
 */
package com.gartabex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.DownloadStickerActivity;
import com.gartabex.android.fragment.DownloadStickerFragment;
import com.gartabex.android.interfaces.StickerStoreInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.billing.Product;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StickerStoreAdapter extends RecyclerView.Adapter<StickerStoreAdapter.StickerStoreViewHolder>  {

    private static String TAG = "StickerStoreAdapter";
    private final LayoutInflater inflater;
    /**
     * Backing list, held by reference. Click listeners keep only an index and read this field when
     * tapped, so they see whatever list is current at that moment.
     */
    private List<StickersResponse.StickerEntitlement> stickersGroupList;
    private Context context;
    private GartaBexAPI gartaBexApi;
    private StickerStoreInterface stickerStoreInterface;


    public StickerStoreAdapter(Context context, GartaBexAPI api, List<StickersResponse.StickerEntitlement> stickersGroupList, StickerStoreInterface stickerStoreInterface) {
        this.context = context;
        this.stickersGroupList = stickersGroupList;
        this.gartaBexApi = api;
        this.stickerStoreInterface = stickerStoreInterface;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public StickerStoreViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout params of item_sticker_store apply.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_sticker_store, viewGroup, false);
        return new StickerStoreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StickerStoreViewHolder stickerStoreViewHolder, final int position) {
        final StickersResponse.StickerEntitlement stickerGroup = this.stickersGroupList.get(position);

        // Promo product lookup by pack code with an empty first argument. A null result means
        // there is no product, so the title falls back to the pack id and the button to the plain
        // "get" text.
        Product product = this.gartaBexApi.getStoreService().getPromoProduct("", stickerGroup.getCode());

        Logger.debug(TAG, "product is null " + stickerGroup.getStickerAsset().getStickerInformation().getPackId() + " " + (product == null) );

        // The subtitle is the brand name in both branches; only the title differs, showing the
        // product name when a product exists and the pack id otherwise.
        if (product == null) {
            stickerStoreViewHolder.stickerTitle.setText(stickerGroup.getStickerAsset().getStickerInformation().getPackId());
            stickerStoreViewHolder.stickerCompany.setText(stickerGroup.getStickerAsset().getStickerInformation().getBrandName());
        }
        else {
            stickerStoreViewHolder.stickerTitle.setText(product.getName());
            stickerStoreViewHolder.stickerCompany.setText(stickerGroup.getStickerAsset().getStickerInformation().getBrandName());
        }

        Logger.debug(TAG, "sticker groupd " + stickerGroup.getStickerAsset().getStickerInformation().getPackId() + "  " + this.gartaBexApi.getStickerStoreService().isStickersDownloaded(stickerGroup));

        if (product != null) {
            Logger.debug(TAG, "sticker groupd " + stickerGroup.getStickerAsset().getStickerInformation().getPackId() + "  " + product.getDisplayPrice());
        }

        // Downloaded packs hide the button and show the marker; other packs show the button. The
        // progress bar is hidden on every bind, resetting state that a recycled holder may carry
        // from another row.
        if(this.gartaBexApi.getStickerStoreService().isStickersDownloaded(stickerGroup)) {
            stickerStoreViewHolder.stickerButton.setVisibility(View.GONE);
            stickerStoreViewHolder.progressBar.setVisibility(View.GONE);
            stickerStoreViewHolder.downloadedSticker.setVisibility(View.VISIBLE);
        }
        else {
            stickerStoreViewHolder.downloadedSticker.setVisibility(View.GONE);
            stickerStoreViewHolder.stickerButton.setVisibility(View.VISIBLE);
            stickerStoreViewHolder.progressBar.setVisibility(View.GONE);

                // A display price equal to zero by compareTo (so 0 and 0.00 both count) shows the
                // free text. Any other price shows the symbol and amount on the orange background.
                // With no product or no price, the button shows the get text on its original
                // background.
                if(product != null && product.getDisplayPrice() != null) {

                    if (product.getDisplayPrice().compareTo(BigDecimal.ZERO) ==0) {
                        stickerStoreViewHolder.stickerButton.setText(context.getString(R.string.dialer_rate_free_text));
                        stickerStoreViewHolder.stickerButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_invite_dialog_ok));

                    }
                    else {

                        String currencySymbol;

                        // With no currency code, the USD symbol is used. Otherwise
                        // Currency.getInstance parses the code and throws IllegalArgumentException
                        // for a code that is not ISO 4217. getSymbol depends on the default
                        // locale.
                        if (product.getCurrency() == null) {
                            currencySymbol = Currency.getInstance("USD").getSymbol();
                        } else {
                            currencySymbol = Currency.getInstance(product.getCurrency()).getSymbol();
                        }

                        // Example: currency "EUR" and display price 1.90 give "€ 1.90" in a locale
                        // whose symbol for it is €; BigDecimal keeps the scale, so the trailing
                        // zero stays.
                        stickerStoreViewHolder.stickerButton.setText(String.format("%s %s", currencySymbol, product.getDisplayPrice()));
                        stickerStoreViewHolder.stickerButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_invite_dialog_ok_orange));

                    }
                }
                else {
                    stickerStoreViewHolder.stickerButton.setText(context.getString(R.string.get));
                    // defaultButtonBackground was saved when the holder was built, so a recycled
                    // button that last showed a price gets its inflated background back.
                    stickerStoreViewHolder.stickerButton.setBackgroundDrawable(stickerStoreViewHolder.defaultButtonBackground);
                }
            }

            stickerStoreViewHolder.stickerPackLinearLayout.setOnClickListener(new StickerStoreStickerClickListener(position));

            stickerStoreViewHolder.stickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The callback receives the item at the bind-time position, looked up in the
                    // current list, together with this row's progress bar and button so it can
                    // change them.
                    StickerStoreAdapter.this.stickerStoreInterface.onStickerButtonClicked(stickersGroupList.get(position), stickerStoreViewHolder.progressBar, stickerStoreViewHolder.stickerButton);

                    // The analytics event records the screen name and the pack id, and is logged
                    // after the callback returns.
                    HashMap<String, String> attributes = new HashMap<>();
                    attributes.put("screenname", "StickerStoreFragment");
                    attributes.put("packid", stickerGroup.getStickerAsset().getStickerInformation().getPackId());

                    StickerStoreAdapter.this.gartaBexApi.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("stickerStorePackDownloadButtonTapped", attributes);

                }
            });


            // The placeholder is set first so a recycled row does not keep showing the previous
            // pack's image until the loader delivers this pack's store image.
            stickerStoreViewHolder.stickerImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stickers_placeholder));

            this.gartaBexApi.getImageLoaderService().getImage(stickerGroup.getStickerAsset().getStickerInformation().getStoreImage(), stickerStoreViewHolder.stickerImageView);
        }


    /**
     * Finds each row view once at creation so binds do not search the view tree. The button's
     * inflated background is saved before any bind changes it.
     */
    public class StickerStoreViewHolder extends RecyclerView.ViewHolder {
        ImageView stickerImageView;
        TextView stickerTitle;
        TextView stickerCompany;
        Button stickerButton;
        Drawable defaultButtonBackground;
        ProgressBar progressBar;
        ImageView downloadedSticker;
        LinearLayout stickerPackLinearLayout;

        public StickerStoreViewHolder(View v) {
            super(v);
            stickerImageView =  (ImageView)v.findViewById(R.id.sticker_imageView);
            stickerTitle = (TextView)v.findViewById(R.id.sticker_title_textView);
            stickerCompany = (TextView)v.findViewById(R.id.sticker_subtitle_textView);
            stickerButton = (Button)v.findViewById(R.id.sticker_button);
            defaultButtonBackground = stickerButton.getBackground();
            progressBar = (ProgressBar)v.findViewById(R.id.progress_sticker_bar);
            downloadedSticker = (ImageView)v.findViewById(R.id.sticker_store_imageView);
            stickerPackLinearLayout = (LinearLayout)v.findViewById(R.id.sticker_pack_view_linear_layout);
        }
    }



    @Override
    public int getItemCount() {
        return stickersGroupList.size();
    }

    /**
     * Appends to the shared list in place; the caller has to notify the adapter of the inserted
     * range.
     */
    public void addAll(List<StickersResponse.StickerEntitlement> groups) {

        this.stickersGroupList.addAll(groups);
    }

    /**
     * Replaces the list reference without notifying the adapter; existing click listeners index
     * into the new list.
     */
    public void setStickers(ArrayList<StickersResponse.StickerEntitlement> stickers) {
        this.stickersGroupList = stickers;
    }

    private class StickerStoreStickerClickListener implements View.OnClickListener {

        private int position;

        StickerStoreStickerClickListener(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {

            final StickersResponse.StickerEntitlement selectedStickerPack = stickersGroupList.get(position);

            // A null entry makes the tap do nothing.
            if (selectedStickerPack != null) {

                // Only packs whose vendor matches this name, ignoring case, send the vendor
                // analytics event before the activity starts.
                if ( selectedStickerPack.getStickerAsset().getStickerInformation().getVendor().equalsIgnoreCase("swyftmedia") ) {

                    Logger.debug(TAG, "sendSwyftMediaAnalytics, selectedStickerPack.getCode(): " + selectedStickerPack.getCode() + ", selectedStickerPack.getId(): " + selectedStickerPack.getId() + ", position: " + position);
                    sendSwyftMediaAnalytics(selectedStickerPack, "viewStore", "", "");

                }

                Logger.debug(TAG, "selectedStickerPack.getId(): " + selectedStickerPack.getId() + ", selectedStickerPack.getCode(): " + selectedStickerPack.getCode() + ", position: " + position);

                Intent intent = new Intent(context, DownloadStickerActivity.class);
                // The whole pack is passed under STICKER_GROUP_KEY, which putExtra accepts as a
                // Serializable or Parcelable value.
                intent.putExtra(DownloadStickerFragment.STICKER_GROUP_KEY, selectedStickerPack);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity, such as an application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }

    }

    public List<StickersResponse.StickerEntitlement> getStickersGroupList() {
        return stickersGroupList;
    }

    public void setStickersGroupList(List<StickersResponse.StickerEntitlement> stickersGroupList) {
        this.stickersGroupList = stickersGroupList;
    }

    /**
     * Collects event fields and hands the built event to the sticker store service. Any field it
     * cannot find keeps its default: empty user id and date of birth, 0 for latitude and
     * longitude, and gender "unknown".
     */
    private void sendSwyftMediaAnalytics(StickersResponse.StickerEntitlement stickerGroup, String eventAction, String eventDetail,
                                         String value) {

        String packId = stickerGroup.getStickerAsset().getStickerInformation().getPackId();
        String brandId = stickerGroup.getStickerAsset().getStickerInformation().getBrandId();

        if (GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "Swyft Media Analytic Event Generation: " + eventAction);
        }

        // The timestamp is the current time in UTC, shaped like yyyy-MM-ddTHH:mm:ssZ with a
        // literal Z. Locale.US keeps the digits ASCII whatever the device locale.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        String timestamp = df.format(new Date());
        String device = "";
        String osVersion = "";

        try {
            device = android.os.Build.MODEL;

            // The OS version reads as "Android " followed by the release string.
            StringBuilder versionStr = new StringBuilder();
            versionStr.append("Android ");
            versionStr.append(Build.VERSION.RELEASE);

            osVersion = versionStr.toString();

        } catch (Exception e) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, e.toString());
            }
        }

        String userId = "";
        Date dob = null;

        double latitude = 0, longitude = 0;
        String gender = "unknown";

        StorageWrapper storage = null;

        if (gartaBexApi != null) {

            storage = gartaBexApi.getStorage();

            if (storage != null) {
                // Stored coordinates default to 0, so a missing value reports 0, 0.
                latitude = storage.getDoubleValue("latitude", 0L);
                longitude = storage.getDoubleValue("longitude", 0L);
            }

            if (gartaBexApi.getUserService() != null) {

                // User fields are filled only for a logged-in user whose user object is not null.
                if (gartaBexApi.getUserService().isLoggedIn()) {

                    User user = gartaBexApi.getUserService().getLoggedInUser();

                    if (user != null) {


                        userId = user.getUserId();
                        dob = user.getDateOfBirth();

                        Persona persona = user.getCurrentPersona();
                        if (persona != null) {
                            // A sex of "m" or "f", in any case, maps to male or female; any other
                            // value leaves gender as "unknown".
                            if (persona.getSex().equalsIgnoreCase("m")) {
                                gender = "male";
                            } else if (persona.getSex().equalsIgnoreCase("f")) {
                                gender = "female";
                            }
                        }
                    }
                }
            }
        }

        String dateOfBirth = "";

        if (dob != null) {

            // The date of birth is formatted in UTC as yyyy-MM-dd, so the day does not shift with
            // the device time zone.
            TimeZone tzNew = TimeZone.getTimeZone("UTC");
            SimpleDateFormat dfNew = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dfNew.setTimeZone(tzNew);
            dateOfBirth = dfNew.format(dob);
        }

        if (gartaBexApi != null && gartaBexApi.getStickerStoreService() != null) {

            // The two empty strings before eventDetail and the final "google" are fixed inputs. A
            // null result from the generator means nothing is sent.
            StickerStoreServiceImpl.SwyftMediaAnalytics swyftMediaAnalytics = gartaBexApi.getStickerStoreService().generateSwyftMediaEvent(packId, brandId, eventAction, userId, timestamp, dateOfBirth, gender,
                    device, osVersion, latitude, longitude, "", "", eventDetail, value, "google");


            if (swyftMediaAnalytics != null) {
                gartaBexApi.getStickerStoreService().processSwyftMediaEvent(swyftMediaAnalytics);
            }
        }

    }
}
