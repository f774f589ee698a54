/*
 * Shows the stickers of one sticker group in a staggered grid. The group's entitlement arrives
 * through the fragment arguments and is read in onCreate. onCreateView then binds the two grids,
 * attaches the scroll listener and fills one grid depending on whether the logged-in user holds
 * the group. An owned group gets a grid that scrolls; otherwise a preview grid is shown with a
 * button that opens the download screen and may first send an analytics event. Scrolling the owned
 * grid tells the parent fragment, which must implement StickerTrayInterface, whether to show its
 * bottom tab.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.activity.DownloadStickerActivity;
import com.gartabex.android.adapter.StickersAdapter;
import com.gartabex.android.interfaces.StickerTrayInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that displays the stickers in the sticker tray
 */
public class StickersTrayPageFragment extends BaseFragment {

    /**
     * Adapter for whichever grid setGridView fills. It is replaced on each setGridView call, and
     * the bulk-download callback reads this field when it fires.
     */
    private StickersAdapter sitckersAdapater;

    public static final String TAG = "StickersTrayPageFragment";

    // Button to get the stickers
    private Button getStickerButton;

    // param keys
    public static final String INTENT_STICKER_GROUP = "com.gartabex.android.INTENT_STICKER_GROUP";
    public static final String INTENT_STICKER_URL = "com.gartabex.android.STICKER_URL";

    // grid view which displays the stickers
    private RecyclerView gridView;

    // grid view which previews the stickers when the user doesn't own the sticker group
    private RecyclerView emptygridview;

    // sticker group entitlement
    private StickersResponse.StickerEntitlement stickerGroup;

    int mPreviousFirstVisibleItem = 0;

    /**
     * get new sticker tray instance
     * @param stickerGroup sticker group entitlement
     * @return fragment
     */
    public static Fragment getInstance(StickersResponse.StickerEntitlement stickerGroup) {

        // The entitlement is stored as a Serializable under INTENT_STICKER_GROUP, the same key
        // onCreate reads it back from. Putting it in the arguments means it is restored with the
        // fragment.
        Fragment fragment = new StickersTrayPageFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(INTENT_STICKER_GROUP, stickerGroup);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // With no arguments or no entry under the key, stickerGroup stays null.
        Bundle arguments = getArguments();
        if (null != arguments && arguments.containsKey(INTENT_STICKER_GROUP)) {
            stickerGroup = (StickersResponse.StickerEntitlement) arguments.getSerializable(INTENT_STICKER_GROUP);
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindUiElements must run first, because setListeners and setGridView both use the
        // gridView and emptygridview fields it assigns.
        View view = inflater.inflate(R.layout.fragment_find_stickers, container, false);
        bindUiElements(view);
        setListeners();
        setGridView(view);
        return view;
    }

    private void setGridView(View view) {
        // The width is bucketed into three column-count resources: below 3 uses
        // trayGridLayoutColumn, from 3 up to but not including 4.5 uses the Medium one, and 4.5 or
        // more uses the Large one. For example, 3.5 gets the Medium count. Both grids always get
        // the same column count.
        double size = UIUtils.getScreenWidth(getActivity());
        if (size < 3) {
            gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumn), StaggeredGridLayoutManager.VERTICAL));

            emptygridview.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumn), StaggeredGridLayoutManager.VERTICAL));

        } else if (size >= 3 && size < 4.5) {
            gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumnMedium),  StaggeredGridLayoutManager.VERTICAL));

            emptygridview.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumnMedium),StaggeredGridLayoutManager.VERTICAL));

        } else if (size >= 4.5) {
            gridView.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumnLarge),  StaggeredGridLayoutManager.VERTICAL));

            emptygridview.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                    .getInteger(R.integer.trayGridLayoutColumnLarge),StaggeredGridLayoutManager.VERTICAL));
        }

        // Entitlement decides the branch. Owned groups fill gridView, and all others get the
        // preview in emptygridview plus the get-sticker button.
        if (EntitlementUtil.hasEntitlement(gartaBexAPI.getUserService().getLoggedInUser(), stickerGroup.getCode())) {
            // set the adapter
            sitckersAdapater = new StickersAdapter(getActivity(), gartaBexAPI.getImageLoaderService(), stickerGroup, true, (StickerTrayInterface) getParentFragment());
            gridView.setAdapter(sitckersAdapater);
            gridView.setItemAnimator(null);
            // When the stickers are not yet on disk, a bulk download starts and its
            // onStickerLoaded callback resets the adapter's list from the same entitlement.
            if (gartaBexAPI.getStickerStoreService().isStickersDownloaded(stickerGroup)) {
                sitckersAdapater.setListOfStickers(stickerGroup.getStickerAsset().getStickerInformation().getStickerUrls());
            } else {
                gartaBexAPI.getImageLoaderService().downloadBulkStickers(stickerGroup, null,
                    new StickerBulkDownloadListener() {
                        @Override
                        public void onStickerLoaded() {
                            sitckersAdapater.setListOfStickers(stickerGroup.getStickerAsset().getStickerInformation().getStickerUrls());
                        }
                    });
            }
            // The list is also set straight away in both cases, before any download callback has
            // fired.
            sitckersAdapater.setListOfStickers(stickerGroup.getStickerAsset().getStickerInformation().getStickerUrls());
            sitckersAdapater.notifyDataSetChanged();

        } else {
            // Reveals the empty-state view that holds the get-sticker button.
            view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            getStickerButton = (Button) view.findViewById(R.id.get_sticker_button);

            // The preview and the button listener are only set up when the entitlement and its
            // asset and information are all present. Otherwise only the empty view is shown and
            // the button has no listener.
            if(stickerGroup != null && stickerGroup.getStickerAsset() != null && stickerGroup.getStickerAsset().getStickerInformation()!= null){

                // set the adapter
                sitckersAdapater = new StickersAdapter(getActivity(),
                        gartaBexAPI.getImageLoaderService(), stickerGroup, true, (StickerTrayInterface) getParentFragment());
                emptygridview.setAdapter(sitckersAdapater);
                emptygridview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Consuming ACTION_MOVE stops the preview grid from being dragged. Every
                        // other action returns false, so it still reaches the grid.
                        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
                sitckersAdapater.setListOfStickers(stickerGroup.getStickerAsset().getStickerInformation().getStickerUrls());
                sitckersAdapater.notifyDataSetChanged();

                getStickerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // don't start the download activity if the Mvno status is NO_DATA
                        if (MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) == MvnoUtil.Status.NO_DATA) {
                            Logger.debug(TAG, "setGridView() -- MvnoStatus is NO_DATA");
                            Toast.makeText(getActivity(), getResources().getString(R.string.sticker_store_mvno_blank_string),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The vendor is compared ignoring case, and the analytics event is
                            // only sent for the one vendor named here. Its eventID is
                            // "viewContent" and its sticker id is empty.
                            if (stickerGroup.getStickerAsset().getStickerInformation().
                                    getVendor().equalsIgnoreCase("swyftmedia")) {
                                sendSwyftMediaAnalytics(stickerGroup, "viewContent",
                                        "");
                            }
                            // The whole entitlement is passed to the download screen under
                            // DownloadStickerFragment.STICKER_GROUP_KEY.
                            Intent intent = new Intent(getActivity(), DownloadStickerActivity.class);
                            intent.putExtra(
                                    DownloadStickerFragment.STICKER_GROUP_KEY,
                                    stickerGroup);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Method to trigger an analytic event for SwyftMedia
     */
    void sendSwyftMediaAnalytics(StickersResponse.StickerEntitlement stickerEntitlement, String eventID, String stickerId){
        // brandId is filled from the pack id and vendorId from the brand id, and they are passed
        // in that order to generateSwyftMediaEvent.
        String brandId = stickerEntitlement.getStickerAsset().getStickerInformation().getPackId();
        String vendorId = stickerEntitlement.getStickerAsset().getStickerInformation().getBrandId();
        String multipleMessageId = "";

        if (GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "Swyft Media Analytic Event Generation: " + eventID);
        }

        // current time in UTC (ISO 8601 format)
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Produces a UTC timestamp at whole-second precision with a literal Z suffix. Locale.US
        // keeps the digits ASCII whatever the device locale is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(tz);
        String timestamp = df.format(new Date());

        // Get the device model and android version
        String clientId = "";
        String osVersion = "";
        try {
            // Device model and OS release. If reading them throws, both stay empty strings.
            clientId = Build.MODEL;
            osVersion = "Android " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, e.toString());
            }
        }

        // user location and profile data
        double userLatitude = 0;
        double userLongitude = 0;
        String gender = "unknown";
        String userId = "";
        String birthday = "";
        Date birthdayDate = null;
        if (gartaBexAPI != null) {
            StorageWrapper storage = gartaBexAPI.getStorage();
            if (storage != null) {
                // Stored coordinates, which fall back to 0 when no value is stored. When there is
                // no storage they also remain 0.
                userLatitude = storage.getDoubleValue("latitude", 0L);
                userLongitude = storage.getDoubleValue("longitude", 0L);
            }
            UserService userService = gartaBexAPI.getUserService();
            // Profile fields are only read for a logged-in user; otherwise userId and birthday
            // stay empty and gender stays "unknown".
            if (userService != null && userService.isLoggedIn()) {
                User user = userService.getLoggedInUser();
                if (user != null) {
                    userId = user.getUserId();
                    birthdayDate = user.getDateOfBirth();
                    Persona currentPersona = user.getCurrentPersona();
                    if (currentPersona != null) {
                        // Sex codes map case-insensitively, so "M" or "m" gives "male" and "F" or
                        // "f" gives "female". Any other code, or no current persona, gives
                        // "unknown".
                        if (currentPersona.getSex().equalsIgnoreCase("m")) {
                            gender = "male";
                        } else if (currentPersona.getSex().equalsIgnoreCase("f")) {
                            gender = "female";
                        } else {
                            gender = "unknown";
                        }
                    } else {
                        gender = "unknown";
                    }
                }
            }
            if (birthdayDate != null) {
                // The birthday is formatted as a UTC calendar date in yyyy-MM-dd form, with no
                // time part.
                TimeZone tzFormat = TimeZone.getTimeZone("UTC");
                DateFormat dfFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dfFormat.setTimeZone(tzFormat);
                birthday = dfFormat.format(birthdayDate);
            }
            if (gartaBexAPI.getStickerStoreService() != null) {
                // The three trailing empty strings and the empty multipleMessageId fill the
                // event's remaining text fields.
                StickerStoreServiceImpl.SwyftMediaAnalytics swyftMediaAnalytics =
                        gartaBexAPI.getStickerStoreService().generateSwyftMediaEvent(
                                brandId, vendorId, eventID, userId, timestamp, birthday, gender, clientId, osVersion,
                                userLatitude, userLongitude, stickerId, multipleMessageId, "",
                                "", "");
                // Nothing is sent when the store service yields no event. Nothing is sent at all
                // when gartaBexAPI is null.
                if (swyftMediaAnalytics != null) {
                    gartaBexAPI.getStickerStoreService().processSwyftMediaEvent(swyftMediaAnalytics);
                }
            }
        }

    }

    /**
	 * Binds the views to xml elements.
	 * @param containerView
	 * 			containing View
	 */
	private void bindUiElements(final View containerView) {

        // grid view
        gridView = (RecyclerView) containerView.findViewById(R.id.grid_view);

        // empty grid view
        emptygridview = (RecyclerView) containerView.findViewById(R.id.empty_grid_view);
	}

	/**
	 * Sets listeners to the views in this fragment.
     */
    private void setListeners() {

        // set the on scroll listener to tab bar visibility
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(final RecyclerView view, int scrollState) {
                boolean isChanged = false;
                // parent fragment interface
                StickerTrayInterface parentFragment = (StickerTrayInterface) getParentFragment();
                // isChanged stays false when the grid is missing or has no children, so the parent
                // is told to hide the bottom tab in that case.
                if (view != null && view.getChildCount() > 0) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) view.getLayoutManager();
                    // Returns one position per span. A span with no completely visible item
                    // reports RecyclerView.NO_POSITION (-1).
                    int[] firstCompletelyVisibleItemPositions     = layoutManager.findFirstCompletelyVisibleItemPositions(null);
                    Logger.debug(TAG, "firstCompletelyVisibleItemPositions " + Arrays.toString(firstCompletelyVisibleItemPositions));
                    Logger.debug(TAG, "firstCompletelyVisibleItemPositions size"+firstCompletelyVisibleItemPositions.length);

                    // Sorting puts the smallest position first. With 3 spans and positions [5, 0,
                    // 2], the sorted array is [0, 2, 5] and 0 < 3, so the tab is shown. A -1 from
                    // an empty span also passes this test.
                    Arrays.sort(firstCompletelyVisibleItemPositions);
                    //smallest value or zero is position 0
                    if (firstCompletelyVisibleItemPositions[0] < ((StaggeredGridLayoutManager) view.getLayoutManager()).getSpanCount()) {
                        isChanged = true;
                    }
                }
                if (parentFragment != null) {
                    parentFragment.showBottomTab(isChanged);
                }
            }


            // Checks the children at indices 0 through spanCount inclusive, so one more child than
            // there are spans. It returns true as soon as one child's top equals gridView's top
            // padding. Padding and span count come from gridView, but the children come from the
            // view that is passed in.
            private boolean getVisibilityBiggerItemOnGrid(RecyclerView view) {

                float offset = gridView.getPaddingTop();

                Logger.debug(TAG, "offset "+offset);

                int childs = ((StaggeredGridLayoutManager) gridView.getLayoutManager()).getSpanCount();

                for (int j = 0; j <=childs ; j++) {
                    View childAtPos = view.getChildAt(j);

                    if (childAtPos != null) {
                        Logger.debug(TAG, "childAtPos.getTop() == 0 "+childAtPos.getTop());
                        Logger.debug(TAG, "childAtPos.getTop() - top"+(childAtPos.getTop() - offset));
                        Logger.debug(TAG, "childAtPos.getPadding "+childAtPos.getPaddingTop());
                        if (childAtPos.getTop() - offset == 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
