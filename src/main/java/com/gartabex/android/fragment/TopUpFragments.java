/*
 * Shows the top-up tab: the user's credit balance, a featured offer card filled through the Kiip
 * SDK, and tiles that launch a game demo, rewarded videos, an offer wall and a gift-card screen.
 * onCreate registers the earning and user listeners and onDestroy removes them, while onCreateView
 * binds views before it wires clicks and fills in the balance. Tile taps show a progress dialog
 * and hand off to the api's services; the earning listener later dismisses that dialog and, while
 * the tab is visible, turns errors into dialogs built by onCreateDialog. Selecting the tab
 * refetches the featured offer and runs the daily-streak check against the stored visit time, and
 * deselecting it removes the streak view.
 */
package com.gartabex.android.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.EarningLedgerActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.PayGardenInfoActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.interfaces.TopUpInterface;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.view.FontableButton;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserListener;
import com.gartabex.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * This class displays UI for the top up section which includes ways to
 * earn credit, gift cards, and offer walls.
 */
public class TopUpFragments extends BaseFragment implements TopUpInterface, View.OnClickListener, UserListener {
    private static final String TAG = "TopUpFragments";

    /**
     * Dialog ids passed to the custom dialog factory in onCreateDialog, one for each earning
     * outcome the listener reports to the user.
     */
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 5;
    protected static final int ID_DIALOG_EARNING_ERROR = 6;
    protected static final int ID_DIALOG_EARNING_GAME_NO_INVENTORY = 7;

    /**
     * Tags are built from the package object's string plus a suffix and are only compared with
     * equals in onCreateDialog, so they just need to be distinct from each other and stable for
     * the whole run.
     */
    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    protected static final String TAG_DIALOG_EARNING_GAME_NO_INVENTORY = MoreFragment.class.getPackage() + "TAG_DIALOG_EARNING_GAME_NO_INVENTORY";

    private TextView balanceTextView;
    private FontableButton featuredTopUpButton;
    private CardView featuredTopUpCard;

    private View gameDemo;
    private View watchVideos;
    private View offerwall;
    private View giftcard;

    /**
     * Cached featured offer from the last successful fetch; null means none is ready, and both
     * onCreateView and onTabSelected use that to decide whether to fetch again.
     */
    private Poptart featuredTopUpPoptart = null;

    private boolean isFeaturedTopUpEnabled;
    private boolean isEarningLedgerEnabled;
    /**
     * Handler on the main looper, so work posted from earning callbacks or from setUserVisibleHint
     * runs on the UI thread after the current call returns.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every callback that ends an earning flow; posting it instead of calling
     * dismissProgressDialog directly keeps UI work on the main thread.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // A callback can arrive after the fragment has left its activity, so the dismiss is
            // skipped unless the fragment is still attached.
            if (getActivity() != null && isAdded()) {
                dismissProgressDialog();
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so it only receives events while this
     * fragment instance exists; it closes the progress dialog opened by a tile tap and chooses
     * which error dialog to show.
     */
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {
        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
            // Called directly rather than posted, so the content start is assumed to come on the
            // main thread.
            dismissProgressDialog();
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
            dismissProgressDialog();

        }

        @Override
        public void onShowVideoError(EarningErrorCode errorCode) {
            // Errors are only reported while this tab is the visible one, so a failure that lands
            // after the user has moved to another tab produces no dialog.
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);
                uiHandler.post(dismissDialogRunnable);

                // An empty inventory gets the "no inventory" dialog; every other code, including
                // FAILED, falls to the generic error dialog.
                if (errorCode == EarningErrorCode.NO_VIDEO) {
                    // No videos.
                    Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    // Error
                    if (errorCode == EarningErrorCode.FAILED) {
                        // After a FAILED code, earning is initialised again with fresh cookie
                        // storage, so the next tap starts from a new setup; it is skipped without
                        // an activity because the storage needs a context.
                        if (getActivity() != null) {
                            EarningCookieImpl storage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                            gartaBexAPI.getAdsService().initEarning(storage, false);
                        }
                    }

                    Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        @Override
        public void onShowOfferWallError(EarningErrorCode errorCode) {
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);
                uiHandler.post(dismissDialogRunnable);

                // Same split as the video path: NO_OFFER_WALL shows the inventory dialog, anything
                // else shows the generic error dialog, and no re-initialisation is done here.
                if (errorCode == EarningErrorCode.NO_OFFER_WALL) {
                    // No Offer Wall.
                    Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_NO_INVENTORY);
                } else {
                    // Error
                    Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        // Credits are not applied here; the balance text is refreshed through the user listener's
        // onUserBalanceUpdated instead.
        @Override
        public void onVideoCredited(int credits) {
        }

        @Override
        public void onVideoClosed() {
            // Logs whether the close event came on the main thread; the dismiss is posted either
            // way, so both cases are handled.
            Logger.debug(TAG, "isCorrectThread " + (Looper.myLooper() == Looper.getMainLooper()));
            Logger.debug(TAG, "onVideoClosed.");
            uiHandler.post(dismissDialogRunnable);
        }

        @Override
        public void onGameDemoError(EarningErrorCode errorCode) {
            if (getUserVisibleHint()) {
                Logger.debug(TAG, "onGameDemoError, errorCode: " + errorCode);
                uiHandler.post(dismissDialogRunnable);

                // Game demos have their own empty-inventory dialog, with separate title and text,
                // instead of the shared one used by videos and the offer wall.
                if (errorCode == EarningErrorCode.NO_GAME_DEMO) {
                    // No game demo.
                    Logger.debug(TAG, "No Game Demo in Inventory.: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_GAME_NO_INVENTORY);
                } else {
                    // Error
                    Logger.debug(TAG, "Error Game Demo Failed: " + errorCode + ", show Dialog.");
                    showDialog(TAG_DIALOG_EARNING_ERROR);
                }
            }
        }

        @Override
        public void onShowGameDemo() {
            Logger.debug(TAG, "onShowGameDemo");
            dismissProgressDialog();
        }

        @Override
        public void onGameDemoFinished() {
            Logger.debug(TAG, "onGameDemoFinished");
            uiHandler.post(dismissDialogRunnable);
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");
            uiHandler.post(dismissDialogRunnable);
        }
    };

    /**
     * Each time the tab becomes visible, earning is initialised again so the tiles work with
     * current storage; the work is posted so it runs on the main thread after the hint has been
     * stored by the superclass.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(TAG, "setUserVisibleHint()");

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisibleToUser) {
                    // The fragment's own api field is preferred; when it or the activity is
                    // missing, the block below falls back to the api held by the application
                    // object.
                    if (gartaBexAPI != null && getActivity() != null) {
                        EarningCookieImpl storage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                        gartaBexAPI.getAdsService().initEarning(storage, false);

                    } else {
                        // Fall back to the application's api when the fragment has none.
                        try {
                            if (getActivity() != null) {
                                GartaBexApplication app = (GartaBexApplication) getActivity().getApplication();
                                if (app != null) {
                                    EarningCookieImpl cookieStorage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                                    app.getGartaBexAPI().getAdsService().initEarning(cookieStorage, false);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }

                }
            }
        });
    }

    /**
     * Factory method to create a new instance of the fragment.
     *
     * @return Newly created fragment
     */
    public static Fragment newInstance() {
        Logger.debug(TAG, "newInstance()");
        return new TopUpFragments();
    }


    /**
     * Checks if the streak should be displayed.
     * @param gartaBexAPI the api
     * @param saveWon whether the updated streak count should be saved.
     * @return true if the streak should be displayed, false if not.
     */
    public static boolean shouldDisplayStreak(GartaBexAPI gartaBexAPI, boolean saveWon) {
        // Returns true when the streak view should appear and, if saveWon is set, also writes the
        // new streak count. Example: last visit yesterday with a stored count of 3 returns true
        // and saves 4; a visit earlier today returns false and saves nothing.
        Logger.debug(TAG, "shouldDisplayStreak()");
        boolean shouldDisplayStreak = false;
        if (gartaBexAPI != null && gartaBexAPI.getStorage() != null) {
            long lastTopUpTime = gartaBexAPI.getStorage().getTopUpLastVisit();

            int timesWon = gartaBexAPI.getStorage().getStreakCount();

            // A stored time of zero means no visit has ever been recorded, so the streak starts at
            // 1 and is shown.
            if (lastTopUpTime == 0) {
                Logger.debug(TAG, "setUserVisibleHint no data set.");
                // never accessed before
                if (saveWon) {
                    gartaBexAPI.getStorage().saveStreak(1);
                }
                shouldDisplayStreak = true;
            } else {
                Date date = new Date();
                Calendar rightNowCalendar = Calendar.getInstance();
                Calendar lastKnowCalendar = Calendar.getInstance();
                lastKnowCalendar.setTime(new Date(lastTopUpTime));


                // Same-day must be worked out before the calendar is moved back a day below;
                // comparing year as well as day of year keeps the same calendar day in different
                // years apart.
                boolean isSameDay = (rightNowCalendar.get(Calendar.YEAR) == lastKnowCalendar.get(Calendar.YEAR) &&
                        rightNowCalendar.get(Calendar.DAY_OF_YEAR) == lastKnowCalendar.get(Calendar.DAY_OF_YEAR));

                rightNowCalendar.setTime(date);
                // Calendar.add also changes the larger fields, so on January 1 this gives December
                // 31 of the year before, and a visit on that date still counts as yesterday.
                rightNowCalendar.add(Calendar.DAY_OF_YEAR, -1);

                boolean isYesterday = (rightNowCalendar.get(Calendar.YEAR) == lastKnowCalendar.get(Calendar.YEAR) &&
                        rightNowCalendar.get(Calendar.DAY_OF_YEAR) == lastKnowCalendar.get(Calendar.DAY_OF_YEAR));

                Logger.debug(TAG, "rightNowCalendar " + rightNowCalendar);
                Logger.debug(TAG, "lastKnowCalendar " + lastKnowCalendar);
                Logger.debug(TAG, "isYesterday " + isYesterday);
                // A visit yesterday continues the streak; an older visit restarts it.
                if (isYesterday) {
                    // will add to the streak.
                    shouldDisplayStreak = true;
                    if (saveWon) {
                        gartaBexAPI.getStorage().saveStreak(timesWon + 1);
                    }
                } else if (!isSameDay) {
                    // missed a day.. restart
                    Logger.debug(TAG, "It is not same day, it is not yesterday, so you lose your streak");
                    shouldDisplayStreak = true;
                    if (saveWon) {
                        gartaBexAPI.getStorage().saveStreak(1);
                    }
                } else {
                    Logger.debug(TAG, "Looks like you are visiting the top up on the same day.");
                }
            }
        }
        return shouldDisplayStreak;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate()");

        // Paired with removeEarningListener in onDestroy; without the removal, the api would keep
        // calling back into a destroyed fragment.
        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);

        if (gartaBexAPI.getUserService() != null) {
            gartaBexAPI.getUserService().registerUserListener(this);
            // Asks for a fresh balance; the result comes back through onUserBalanceUpdated, which
            // redraws the text.
            gartaBexAPI.getUserService().refreshUserBalance();
        }

        // Both flags are read once per fragment creation, so a config change is picked up only
        // when the fragment is created again.
        isFeaturedTopUpEnabled = gartaBexAPI.getFirebaseConfigService().isFeaturedTopUpEnabled();
        isEarningLedgerEnabled = gartaBexAPI.getFirebaseConfigService().isEarningLedgerEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy()");

        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
        if (gartaBexAPI.getUserService() != null) {
            gartaBexAPI.getUserService().unRegisterUserListener(this);
        }

        // Drops the cached offer so a recreated fragment fetches its own instead of showing one
        // tied to the old view.
        featuredTopUpPoptart = null;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_top_up, container, false);

        // Views must be bound first, because the click wiring, the balance text and the game-demo
        // toggle all read these fields.
        bindUiElements(rootView);
        setClickListeners();
        setUserBalance();
        setUpLedgerUI(rootView);

        // Only fetches when nothing is cached, so recreating the view keeps an offer that is
        // already loaded.
        if (featuredTopUpPoptart == null) {
            fetchPopTart();
        }

        showHideGameDemo();

        return rootView;
    }

    private void fetchPopTart() {
        Logger.debug(TAG, "fetchPopTart()");

        // Asks the SDK for the "featured_top_up" moment; the card is shown only once an offer
        // comes back, hidden when the result is null, and left as it is when the request fails.
        if (isFeaturedTopUpEnabled) {
            Kiip.getInstance().saveMoment("featured_top_up", new Kiip.Callback() {
                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    Logger.debug(TAG, "Kiip – onFinished()");

                    if (poptart != null) {
                        featuredTopUpPoptart = poptart;
                        featuredTopUpCard.setVisibility(View.VISIBLE);
                    } else {
                        Logger.debug(TAG, "Kiip – onFinished() – poptart is null");
                        featuredTopUpCard.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailed(Kiip kiip, Exception e) {
                    Logger.debug(TAG, "Kiip – onFailed()");
                }
            });
        } else {
            Logger.debug(TAG, "Featured Top-Up is currently disabled");
        }
    }

    private void showHideGameDemo() {
        int visibility = View.VISIBLE;
        // The game-demo tile defaults to visible and is hidden only when remote config turns the
        // feature off; it is checked on every view creation.
        if (!gartaBexAPI.getFirebaseConfigService().isGameDemoEnabled()) {
            visibility = View.GONE;
        }
        gameDemo.setVisibility(visibility);
    }

    private void setUpLedgerUI(View rootView) {
        Logger.debug(TAG, "setUpLedgerUI()");

        final ImageButton infoCreditsButton = (ImageButton) rootView.findViewById(R.id.info_credits_balance);
        // With the ledger feature off, the info button is hidden and gets no click handler, so the
        // ledger screen cannot be opened from here.
        if (isEarningLedgerEnabled) {
            infoCreditsButton.setVisibility(View.VISIBLE);
            infoCreditsButton.setColorFilter(getResources().getColor(R.color.action_bar_background_green));
            infoCreditsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), EarningLedgerActivity.class);
                    startActivity(intent);
                }
            });

        } else {
            infoCreditsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds XML views to fields.
     */
    private void bindUiElements(View rootView) {
        Logger.debug(TAG, "bindUiElements()");

        balanceTextView = (TextView) rootView.findViewById(R.id.credits_textView);
        featuredTopUpButton = (FontableButton) rootView.findViewById(R.id.featured_top_up_button);
        featuredTopUpCard = (CardView) rootView.findViewById(R.id.featured_top_up_card);
        gameDemo = rootView.findViewById(R.id.top_up_game_demo);
        watchVideos = rootView.findViewById(R.id.top_up_watch_videos);
        offerwall = rootView.findViewById(R.id.top_up_offerwall);
        giftcard = rootView.findViewById(R.id.top_up_giftcard);
    }

    /**
     * Assigns click listeners to XML views.
     */
    private void setClickListeners() {
        Logger.debug(TAG, "setClickListeners()");
        featuredTopUpButton.setOnClickListener(this);
        // throttleFirst keeps only the first tap in each one-second window, so a double tap cannot
        // open two progress dialogs or start the demo twice; subscriptions go into the fragment's
        // disposables.
        addToDisposables(RxView.clicks(gameDemo).throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(unit -> {
            // Earning is refused when the carrier status check reports NO_DATA; the user gets a
            // toast instead, and no analytics event or dialog is produced.
            if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                HashMap<String, String> extraParams = new HashMap<>();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("playGameTapped", extraParams);

                // The progress dialog stays up until the earning listener reports that the demo
                // was shown, finished or failed.
                showProgressDialog("");
                EarningCookieImpl storage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                gartaBexAPI.getGameDemoService().showGameDemo(storage, getString(R.string.apponboard_game_demo_placement_string));
            } else {
                Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
            }
        }));

        // Same flow as the game demo, but through the ads service with the video placement;
        // onShowVideo or onVideoClosed closes the dialog.
        addToDisposables(RxView.clicks(watchVideos).throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(unit -> {
            if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                HashMap<String, String> extraParams = new HashMap<>();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("watchVideosTapped", extraParams);

                showProgressDialog("");
                EarningCookieImpl storage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                gartaBexAPI.getAdsService().showVideos(storage, getString(R.string.tapjoy_video_placement_string));
            } else {
                Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
            }
        }));

        // Offer wall tap: the dialog is closed by onShowOfferWall, onShowOfferWallClosed or the
        // offer-wall error path.
        addToDisposables(RxView.clicks(offerwall).throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(unit -> {
            if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                HashMap<String, String> extraParams = new HashMap<>();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("completeOfferTapped", extraParams);

                showProgressDialog("");
                EarningCookieImpl storage = new EarningCookieImpl(getActivity().getApplicationContext(), getActivity());
                gartaBexAPI.getOfferwallService().showOfferWall(storage, getString(R.string.tapjoy_offerwall_placement_string));
            } else {
                Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
            }
        }));

        // Gift cards open a separate screen with no progress dialog, and the refusal toast uses
        // its own message.
        addToDisposables(RxView.clicks(giftcard).throttleFirst(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(unit -> {
            if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                HashMap<String, String> extraParams = new HashMap<>();
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("giftCardTapped", extraParams);

                startActivity(new Intent(getActivity(), PayGardenInfoActivity.class));
            } else {
                Toast.makeText(getActivity(), getString(R.string.mvno_message_paygarden_disabled), Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Sets the user's credit value.
     */
    private void setUserBalance() {
        Logger.debug(TAG, "setUserBalance()");

        // Also reached from onUserBalanceUpdated, which may come while the fragment is detached;
        // without an attached activity, getString would fail.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
            double balanceInCredits = gartaBexAPI.getUserService().getLoggedInUser().getBalance();

            // Balances below one credit are shown in cents, truncated toward zero: 0.5 becomes 50.
            // From 1 upward, the raw double is passed to the dollars format, so 2.5 is formatted
            // as is.
            if (balanceInCredits < 1) {
                int prettyBalance = (int) (balanceInCredits * 100);
                balanceTextView.setText(getString(R.string.credits_in_cents, prettyBalance));
            } else {
                balanceTextView.setText(getString(R.string.credits_in_dollars, balanceInCredits));
            }
        } else {
            // Logged-out users, or a missing user service, see a zero-cents balance.
            balanceTextView.setText(getString(R.string.credits_in_cents, 0));
        }
    }

    @Override
    public void onTabSelected() {
        Logger.debug(TAG, "onTabSelected");

        // A cached offer is reused; otherwise a new fetch starts, and its callback will show the
        // card later if an offer arrives.
        if (featuredTopUpPoptart == null) {
            fetchPopTart();
        }

        // The card is shown only if the feature is on and an offer is already cached; the null
        // check guards a tab selected before the view was created.
        if (isFeaturedTopUpEnabled && null != featuredTopUpPoptart && null != featuredTopUpButton) {
            featuredTopUpCard.setVisibility(View.VISIBLE);
        } else if (null != featuredTopUpButton) {
            featuredTopUpCard.setVisibility(View.GONE);
        }
        // When the field is empty, the application object itself is cast to the api type.
        if (gartaBexAPI == null && getActivity() != null) {
            gartaBexAPI = (GartaBexAPI) getActivity().getApplication();
        }
        if (gartaBexAPI != null && gartaBexAPI.getStorage() != null) {
            // The streak check must run before the visit time is overwritten below; in the other
            // order, every visit would look like a same-day visit and the streak would never show.
            boolean shouldDisplayStreak = shouldDisplayStreak(gartaBexAPI, true);
            gartaBexAPI.getStorage().saveTopUpLastVisit(System.currentTimeMillis());
            if (shouldDisplayStreak) {
                // The count is read after the check may have saved it, so it reflects this visit:
                // a new streak of 4 reaches the fragment factory as 3.
                final int finalStreak = gartaBexAPI.getStorage().getStreakCount();
                // Delayed by 300 ms, and the fragment re-checks that it is still attached before
                // touching a fragment manager.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final StreakFragment streakFragment = StreakFragment.newInstance(finalStreak - 1);
                        FragmentManager fragmentManager = getFragmentManager();
                        if (!isAdded()) {
                            return;
                        }
                        // Falls back to the child fragment manager when no parent manager is
                        // available.
                        if (getFragmentManager() == null) {
                            fragmentManager = getChildFragmentManager();
                        }
                        if (fragmentManager != null) {
                            // The back stack name and fragment tag are the same "StreakFragment"
                            // string that removeStreakView searches for; allowing state loss keeps
                            // the commit from throwing if the activity state was already saved
                            // during the delay.
                            fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_top_to_bottom, R.anim.exit_bottom_to_top)
                                    .add(R.id.streak_linearLayout, streakFragment, "StreakFragment")
                                    .addToBackStack("StreakFragment")
                                    .commitAllowingStateLoss();
                        }
                    }
                }, 300);
            }
        }

        final FragmentActivity activity = getActivity();
        // Clearing the tab badge applies only when the host is the home activity; other hosts are
        // skipped.
        if (activity instanceof HomeActivity) {
            Logger.debug(TAG, "clear badge");
            ((HomeActivity) activity).clearTabBarBadge();
        }
    }

    @Override
    public void onTabDeselected() {
        Logger.debug(TAG, "onTabDeselected");
        // Removal needs the fragment manager, so it only runs while attached.
        if (isAdded()) {
            removeStreakView();
        }

        // Clearing the offer makes the next onTabSelected fetch a new one.
        featuredTopUpPoptart = null;
    }

    /**
     * Removes the streak view found by its tag, if present; it does nothing when no streak was
     * shown.
     */
    public void removeStreakView() {
        Fragment fragmentByTag = getFragmentManager().findFragmentByTag("StreakFragment");
        Logger.debug(TAG, "fragmentByTag == null ? " + (null == fragmentByTag));
        if (fragmentByTag != null) {
            getFragmentManager().beginTransaction().remove(fragmentByTag).commitAllowingStateLoss();
        }
    }

    /**
     * Handles click events on XML views.
     */
    @Override
    public void onClick(View view) {
        // Only the featured button is routed here; every other tile uses the throttled Rx
        // listeners set in setClickListeners.
        HashMap<String, String> extraParams = new HashMap<>();

        if (view.getId() == R.id.featured_top_up_button) {
            if (getActivity() != null && MvnoUtil.getMvnoStatus(gartaBexAPI, getActivity()) != MvnoUtil.Status.NO_DATA) {
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("featuredTapped", extraParams);
                try {
                    // The show listener is attached before show so it fires for this display and
                    // hides the card once the offer is on screen.
                    featuredTopUpPoptart.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Logger.debug(TAG, "Kiip – onShow()");
                            featuredTopUpCard.setVisibility(View.GONE);
                        }
                    });

                    // Uses the specified context to display the pop-tart.
                    featuredTopUpPoptart.show(getContext());


                    // The content listener is set on the SDK singleton, so each tap replaces the
                    // previous one; a reward logs "featuredSuccess" with the quantity and
                    // transaction id.
                    Kiip.getInstance().setOnContentListener(new Kiip.OnContentListener() {
                        @Override
                        public void onContent(String contentId, int quantity, String transactionId, String signature) {
                            Logger.debug(TAG, "Kiip – onContent() – contentId = " + contentId);
                            Logger.debug(TAG, "Kiip – onContent() – quantity = " + quantity);
                            Logger.debug(TAG, "Kiip – onContent() – transactionId = " + transactionId);
                            Logger.debug(TAG, "Kiip – onContent() – signature = " + signature);

                            HashMap<String, String> extraParams = new HashMap<>();
                            extraParams.put("paidamount", String.valueOf(quantity));
                            extraParams.put("transactionId", transactionId);
                            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("featuredSuccess", extraParams);
                        }
                    });

                    // On dismiss the used offer is dropped and a new one is fetched right away, so
                    // the card can come back without a tab change.
                    featuredTopUpPoptart.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Logger.debug(TAG, "Kiip - onDismiss()");
                            featuredTopUpPoptart = null;
                            fetchPopTart();
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    Toast.makeText(getContext(), getString(R.string.featured_top_up_error), Toast.LENGTH_SHORT).show();
                    featuredTopUpPoptart = null;

                    if (null != featuredTopUpButton) {
                        featuredTopUpCard.setVisibility(View.GONE);
                    }
                    extraParams.put("reason", e.getMessage());
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("kiipError", extraParams);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.mvno_message_earning_disabled), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Maps the tags used by the earning listener to their dialogs; unknown tags go to the base
        // class.
        if (TAG_DIALOG_EARNING_NO_INVENTORY.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_NO_INVENTORY, getString(R.string.earning_no_inventory_message), getString(R.string.earning_error_dialog_title_text), getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_ERROR.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_ERROR, getString(R.string.earning_error_message), getString(R.string.earning_error_dialog_title_text), getString(R.string.btn_ok), false);
        } else if (TAG_DIALOG_EARNING_GAME_NO_INVENTORY.equals(tag)) {
            return GartaBexCustomDialogFragment.newInstance(ID_DIALOG_EARNING_GAME_NO_INVENTORY, getString(R.string.topup_no_game_demos_desc), getString(R.string.topup_no_game_demos_title), getString(R.string.btn_ok), false);
        }
        return super.onCreateDialog(tag);
    }

    /**
     * Called after refreshUserBalance in onCreate and on later balance changes; setUserBalance
     * itself guards against a detached fragment.
     */
    @Override
    public void onUserBalanceUpdated() {
        Logger.debug(TAG, "onUserBalanceUpdated()");
        setUserBalance();
    }

    @Override
    public void onLedgerUpdated(List<EarningLedgerResponse.BalanceLedger> balanceLedgers) {
        Logger.debug(TAG, "onLedgerUpdated()");
    }

    /**
     * The remaining user callbacks are left empty, since this screen only reacts to balance
     * changes.
     */
    @Override
    public void onFetchUserCompleted(String requestToken) {

    }

    @Override
    public void onFetchUserFailed(String requestToken) {

    }

    @Override
    public void onUserDeviceUpdateComplete() {

    }

    @Override
    public void onUserDeviceUpdateFailed(int statusCode) {

    }

    @Override
    public void onDeviceDeregistered() {

    }

    @Override
    public void onErrorDeletingMatchable() {

    }

    @Override
    public void onMatchableDeleted() {

    }

    @Override
    public void onAvatarUploadSuccess(Object tag) {

    }

    @Override
    public void onAvatarUploadFailed(int statusCode, Object tag) {

    }
}
