/*
 * Routes an incoming deep link to a screen or action of the app. The URI's authority picks the
 * target and its path segments or query supply details. checkIntent runs once from onCreate and
 * either starts a target activity with its parent stack and finishes, or stays open for flows that
 * end later. Those flows are the offerwall, the earn-credits dialog and SIM activation. They
 * finish through the earning listener, the dialog callbacks or onActivityResult. The earning and
 * TPTN listeners are registered in onCreate and removed in onDestroy, and the dialogs they raise
 * are found again through a shared mapping from dialog ID to fragment tag.
 */
package com.gartabex.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.fragment.EarnCreditsDialogFragment;
import com.gartabex.android.fragment.GartaBexCustomDialogFragment;
import com.gartabex.android.fragment.RecaptchaFragmentDialog;
import com.gartabex.android.interfaces.EarningCreditsDialogInterface;
import com.gartabex.android.interfaces.GartaBexCustomDialogFragmentInterface;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.interfaces.GartabexCustomRecaptchaDialogInterface;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.configuration.TptnServiceListener;
import com.gartabex.data.Message;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * Activity that will handle incoming deeplinks on the following parameters
 * <p/>
 * watch : This link will navigate the user to HomeActivity and add the tab 0 for the navigation.
 * compose : This link will navigate the user to HomeActivity and add the tab 1 for the navigation.
 * more : This link will open the More activity
 * settings : This link will open the Settings activity
 * profile : This link will open the UserProfile activity
 * buycredits : This link will open the Store activity and navigate to Credits
 * subscribe : This link will open the Store activity and navigate to Credits + Subscribe
 * invite : This link will open the InviteFriends activity
 * offerwall : This link will open the offerwall from Tapjoy
 * stickers : This link will open the StickerStore activity
 * earnpage : This link will show the earn credits dialog
 * makeitfree : This link will open the Store activity and navigate to tab 2
 */
public class GartaBexLinks extends BaseActivity implements
        GartaBexCustomDialogFragmentInterface, GartaBexCustomInviteDialogFragmentInterface, EarningCreditsDialogInterface,
        GartabexCustomRecaptchaDialogInterface {

    private static final String TAG = "GartaBexLinks";

    /**
     * checkIntent compares each of these with the URI authority, some exactly and some ignoring
     * case, so an authority of "Favorites" reaches the favorites branch but "Contacts" matches no
     * branch.
     */
    private static final String NP_LINK_OPEN = "open";
    private static final String NP_LINK_MORE = "more";
    private static final String NP_LINK_SETTINGS = "settings";
    private static final String NP_LINK_PROFILE = "profile";
    private static final String NP_LINK_DIAL = "dial";
    private static final String NP_LINK_BUY_CREDITS = "buycredits";
    private static final String NP_LINK_SUBSCRIBE = "subscribe";
    private static final String NP_LINK_INVITE = "invite";
    private static final String NP_LINK_OFFERWALL = "offerwall";
    private static final String NP_LINK_STICKER_STORE = "stickers";
    private static final String NP_LINK_CONTACT = "contacts";
    private static final String NP_LINK_FAVORITES = "favorites";
    private static final String NP_LINK_EARN_CREDITS_PAGE = "earnpage";
    private static final String NP_LINK_MAKEITFREE = "makeitfree";
    private static final String NP_LINK_ACTIVATE = "activateservice";
    private static final String NP_LINK_NPGO_APN_CONFIG = "npgoapnconfig";
    private static final String NP_LINK_MSG = "message";
    private static final String NP_LINK_COMPOSE = "compose";
    private static final String NP_LINK_MY_NUMBER = "mynumber";
    private static final String NP_LINK_REMOVE_ADS = "removeads";
    private static final String NP_LINK_MAKE_PURCHASE = "purchase";
    private static final String NP_LINK_CONVERSATION = "conversation";
    private static final String NP_LINK_SUBSCRIBE_SHEET = "subscribesheet";
    private static final String NP_LINK_CREDIT_SHEET = "creditsheet";
    private static final String NP_LINK_THEMES = "themes";
    private static final String NP_LINK_APP_STORE = "appstore";
    private static final String NP_LINK_CREDIT_SWAP = "creditswap";
    private static final String NP_LINK_SKU_GROUP = "skugroup";
    private static final String NP_LINK_SUPPORT = "support";
    private static final String NP_LINK_NAVIGATE = "navigate";
    private static final String NP_LINK_WATCH = "watch";
    private static final String NP_LINK_GIFT_CARD_EXCHANGE = "giftcardexchange";
    private static final String NP_LINK_GROUP_COMPOSE = "groupcompose";
    private static final String NP_LINK_CREATE_CUTOUT = "cutouts";
    private static final String NP_LINK_HOW_IT_WORK = "howitworks";
    private static final String NP_LINK_NPGO_MENU = "npgomenu";

    /**
     * Passed to startActivityForResult for the activateservice link and checked again in
     * onActivityResult to pick the APN follow-up.
     */
    private static final int REQUEST_ACTIVATE_SIM_CARD = 1337;
    private static final int REQUEST_SELECT_PHOTO = 1337;
    private static final int REQUEST_SELECT_PHOTO_KITKAT = 1338;


    /**
     * Fragment tags under which dialogs are shown; getFragmentDialogTag maps each dialog ID to one
     * of them, so dismissDialog can later find the same fragment by tag.
     */
    protected static final String TAG_DIALOG_EARN = GartaBexLinks.class.getSimpleName() + "TAG_DIALOG_EARN";
    protected static final String TAG_DIALOG_PROGRESS = GartaBexLinks.class.getSimpleName() + "TAG_DIALOG_PROGRESS";

    protected static final String TAG_DIALOG_EARNING_NO_INVENTORY = GartaBexLinks.class.getPackage() + "TAG_DIALOG_EARNING_NO_INVENTORY";
    protected static final String TAG_DIALOG_EARNING_ERROR = GartaBexLinks.class.getPackage() + "TAG_DIALOG_EARNING_ERROR";
    protected static final String TAG_DIALOG_RECAPTCHA = GartaBexLinks.class.getPackage() + "TAG_DIALOG_RECAPTCHA";
    protected static final String TAG_DIALOG_TPTN_LOADING = GartaBexLinks.class.getPackage() + "TAG_DIALOG_TPTN_LOADING";
    protected static final String TAG_DIALOG_ERROR_403 = GartaBexLinks.class.getPackage() + "TAG_DIALOG_ERROR_403";

    /**
     * Dialog IDs accepted by showFragmentDialog and getDialogById; an ID with no case in
     * getDialogById produces a null dialog, and showFragmentDialog then shows nothing.
     */
    protected static final int ID_DIALOG_EARN = 1;
    private static final int ID_DIALOG_PROGRESS = 2;
    protected static final int ID_DIALOG_EARNING_NO_INVENTORY = 3;
    protected static final int ID_DIALOG_EARNING_ERROR = 4;
    protected static final int ID_DIALOG_RECAPTCHA = 5;
    protected static final int ID_DIALOG_TPTN_LOADING = 6;
    protected static final int ID_DIALOG_ERROR_403 = 7;

    /**
     * Holds the dialog most recently built by getDialogById; each call overwrites it, and an
     * unknown ID sets it to null.
     */
    private GartaBexCustomDialogFragment errorDialog;

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listeners are registered before checkIntent runs, because the offerwall branch
        // starts its ad flow from inside checkIntent and its outcome arrives only through these
        // callbacks.
        super.onCreate(savedInstanceState);
        setAppTheme();
        gartaBexAPI.getAdsService().addEarningListener(earningServiceListener);
        gartaBexAPI.getTptnService().registerTptnServiceListener(tptnListeners);
        checkIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Ads earning listener
        gartaBexAPI.getAdsService().removeEarningListener(earningServiceListener);
        gartaBexAPI.getTptnService().unregisterTptnServiceListener(tptnListeners);
    }

    /**
     * Of these callbacks only the allocation result and the recaptcha request act; the locale
     * callbacks are empty.
     */
    TptnServiceListener tptnListeners = new TptnServiceListener() {
        @Override
        public void onGetNewTptnByLocaleSuccess(final String tptn) {

        }

        @Override
        public void onGetNewTptnByLocaleIdFinish() {

        }

        @Override
        public void onGetNewTptnByLocaleFailure(final Object error) {

        }

        @Override
        public void onFetchAvailableLocaleSuccess(final HashMap<String, List<String>> localesByCountry, final HashMap<String, String> localeNames) {

        }

        @Override
        public void onFetchAvailableLocaleFinish() {

        }

        @Override
        public void onFetchAvailableLocaleFailure(final Object error) {

        }

        @Override
        public void onTptnAllocationSucceeded(String allocatedNumber, String tptnId) {
            Logger.debug(TAG, "onTptnAllocationSucceeded");
            // Success closes the loading dialog, opens MyNumberActivity on top of its declared
            // parent stack and then finishes this routing activity.
            dismissDialog(TAG_DIALOG_TPTN_LOADING);
            final Intent intent = new Intent(getBaseContext(), MyNumberActivity.class);
            final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(GartaBexLinks.this);
            taskStackBuilder.addNextIntentWithParentStack(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            taskStackBuilder.startActivities();
            GartaBexLinks.this.finish();
        }

        @Override
        public void onTptnAllocationFailed(String tptnId, int code) {
            dismissDialog(TAG_DIALOG_TPTN_LOADING);
            Logger.debug(TAG, "onTptnAllocationFailed");

            // Any failure code, 403 or another, shows the same allocation error toast, and the
            // activity stays open.
            if (code == 403) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_tptn_allocation), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_tptn_allocation), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRecaptchaValidationRequired(String tptnId) {
            // The recaptcha dialog's positive button leads to onPositiveOrNeutralClicked, which
            // shows the TPTN loading dialog that the allocation callbacks dismiss.
            showFragmentDialog(ID_DIALOG_RECAPTCHA);
        }
    };

    /**
     * Reads the deep link from the intent and dispatches on the URI authority; a missing URI, an
     * empty authority or no logged-in user ends the activity before any branch runs.
     */
    private void checkIntent(Intent intent) {
        Logger.debug(TAG, GeneralUtil.showIntentData(intent));
        Uri uri = intent.getData();

        if (uri != null) {
            final String authority = uri.getAuthority();
            List<String> pathSegments = uri.getPathSegments();
            final String queryStr = uri.getQuery();

            Logger.debug(TAG, "authority: " + authority);
            Logger.debug(TAG, "pathSegments: " + pathSegments);
            Logger.debug(TAG, "query: " + queryStr);

            if (TextUtils.isEmpty(authority)) {
                finish();
                return;
            }

            // The appstore link is handled before the login check, so it works without a logged-in
            // user; if the Play Store intent cannot be resolved, the error is logged and the
            // activity still finishes.
            if (authority.equalsIgnoreCase(NP_LINK_APP_STORE)) {
                // When getPackageName returns an empty string, nothing is started and the method
                // returns without calling finish.
                if (!TextUtils.isEmpty(getPackageName())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException error) {
                        Logger.error(TAG, error);
                    }
                    finish();
                }
                return;
            }

            // Every authority below this point needs a logged-in user; otherwise the landing page
            // opens instead, and later code relies on getLoggedInUser being non-null.
            if (gartaBexAPI.getUserService().getLoggedInUser() == null) {
                startActivity(new Intent(getApplicationContext(), LandingPageActivity.class));
                finish();
                return;
            }

            // Branches that open a normal screen only set this intent, and it is launched once,
            // with its parent stack, after all the checks.
            Intent nonHomeActivityIntent = null;

            // These are plain ifs, not else-ifs: finish() only marks the activity to close, so
            // execution keeps going through the later checks and reaches the final finish(); the
            // distinct authority strings keep a second branch from matching.
            if (authority.equals(NP_LINK_CONTACT)) {
                final Intent contactsIntent = new Intent(this, HomeActivity.class);
                // Contacts and favorites both send NAVIGATE 3 to HomeActivity; favorites adds
                // GARTABEX_IS_FAVORITES to tell them apart.
                contactsIntent.putExtra("com.android.gartabex.NAVIGATE", 3);
                contactsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(contactsIntent);
                finish();
            }

            if (authority.equalsIgnoreCase(NP_LINK_FAVORITES)) {
                final Intent favoritesIntent = new Intent(this, HomeActivity.class);
                favoritesIntent.putExtra("com.android.gartabex.NAVIGATE", 3);
                favoritesIntent.putExtra(HomeActivity.GARTABEX_IS_FAVORITES, true);
                favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                favoritesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(favoritesIntent);
                finish();
            }

            if (authority.equals(NP_LINK_COMPOSE)) {
                final Intent composeIntent = new Intent(this, HomeActivity.class);
                composeIntent.putExtra("com.android.gartabex.NAVIGATE", 1);
                composeIntent.putExtra("com.android.gartabex.NEXPLUS_SHOW_CONVERSATION_CHOOSER", true);
                composeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(composeIntent);
                finish();
            }


            // Watch and giftcardexchange open the same HomeActivity tab, NAVIGATE 0.
            if (authority.equals(NP_LINK_WATCH) || authority.equals(NP_LINK_GIFT_CARD_EXCHANGE)) {
                final Intent watchIntent = new Intent(this, HomeActivity.class);
                watchIntent.putExtra("com.android.gartabex.NAVIGATE", 0);
                watchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(watchIntent);
                finish();
            }

            // The builder is used only by the final launch step, and only when some branch has set
            // nonHomeActivityIntent.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

            if (authority.equals(NP_LINK_OPEN)) {
                nonHomeActivityIntent = new Intent(getApplicationContext(), HomeActivity.class);
            }
            if (authority.equals(NP_LINK_MORE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), MoreActivity.class);
            }
            if (authority.equals(NP_LINK_SETTINGS)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), SettingsActivity.class);
            }
            if (authority.equals(NP_LINK_PROFILE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), UserProfileActivity.class);
            }
            if (authority.equals(NP_LINK_DIAL)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), DialerActivity.class);
                // The first path segment, if any, becomes the number handed to the dialer; for
                // example, a path of /5551234 passes "5551234".
                if (pathSegments != null && pathSegments.size() > 0) {
                    nonHomeActivityIntent.putExtra("PHONE_NUMBER", pathSegments.get(0));
                }
            }
            if (authority.equals(NP_LINK_BUY_CREDITS)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                nonHomeActivityIntent.putExtra("com.android.gartabex.store.NAVIGATE", "0");
            }
            if (authority.equals(NP_LINK_SUBSCRIBE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                nonHomeActivityIntent.putExtra("com.android.gartabex.store.NAVIGATE", "1");
            }
            if (authority.equals(NP_LINK_INVITE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), InviteFriendsActivity.class);
                nonHomeActivityIntent.putExtra("com.gartabex.android.INCENTIVIZE", false);
                nonHomeActivityIntent.putExtra("com.gartabex.android.INVITATION_TYPE", "deeplink");
            }
            // Returns without finishing: the activity stays behind the progress dialog until the
            // earning listener reports the offerwall closed or shows an error dialog.
            if (authority.equals(NP_LINK_OFFERWALL)) {
                showFragmentDialog(ID_DIALOG_PROGRESS);
                gartaBexAPI.getAdsService().showOfferWall(new EarningCookieImpl(getApplicationContext(), this), getString(R.string.tapjoy_offerwall_placement_string));
                return;
            }
            if (authority.equals(NP_LINK_STICKER_STORE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), StickerStoreActivity.class);
            }
            // Returns without finishing; the activity ends when the earn dialog is cancelled, or
            // after the chosen video or offerwall flow closes.
            if (authority.equals(NP_LINK_EARN_CREDITS_PAGE)) {
                showFragmentDialog(ID_DIALOG_EARN);
                return;
            }
            if (authority.equals(NP_LINK_MAKEITFREE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                nonHomeActivityIntent.putExtra("com.android.gartabex.store.NAVIGATE", "2");
            }
            // Rebuilds a web URL from the path segments and opens it; with no segments this branch
            // is skipped and only the final finish() runs.
            if (authority.equals(NP_LINK_NAVIGATE) && pathSegments != null && pathSegments.size() > 0) {
                Logger.debug(TAG, "URL Prefix: " + pathSegments.get(0));
                String linkURL = "";
                if (!pathSegments.get(0).startsWith("http")) {
                    linkURL = "http://";
                } else {
                    linkURL = pathSegments.get(0) + "//";
                    pathSegments = pathSegments.subList(1, pathSegments.size());
                }
                if (pathSegments.size() > 0) {
                    for (String segment : pathSegments) {
                        Logger.debug(TAG, "Current segment: " + segment);
                        linkURL += segment + "/";
                    }
                }
                if (!Util.isEmpty(queryStr)) {
                    linkURL += "?" + queryStr;
                }
                Logger.debug(TAG, "Link URL: " + linkURL);
                final Intent intentURL = new Intent(Intent.ACTION_VIEW);
                intentURL.setData(Uri.parse(linkURL));
                try {
                    startActivity(intentURL);
                } catch (ActivityNotFoundException error) {
                    Logger.error(TAG, error);
                }
                // finish() is called whether or not a browser handled the URL.
                finish();
            }

            if (authority.equals(NP_LINK_ACTIVATE)) {
                // onActivityResult shows the APN settings after a successful activation, then finishes.
                startActivityForResult(new Intent(getBaseContext(), GartabexGoSimActivateActivity.class), REQUEST_ACTIVATE_SIM_CARD);
                return;
            }
            if (authority.equals(NP_LINK_NPGO_MENU)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), GartabexGoMainMenuActivity.class);
            }
            if (authority.equals(NP_LINK_NPGO_APN_CONFIG)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), ApnSettingsActivity.class);

            }
            if (authority.equalsIgnoreCase(NP_LINK_MY_NUMBER)) {
                // Users who already have a number see MyNumberActivity; otherwise
                // CustomizeNumberActivity is started directly, nonHomeActivityIntent stays null,
                // and only the final finish() follows.
                if (gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                    nonHomeActivityIntent = new Intent(getBaseContext(), MyNumberActivity.class);
                } else {
                    CustomizeNumberActivity.startActivity(this);
                }
            }
            if (authority.equalsIgnoreCase(NP_LINK_HOW_IT_WORK)) {
            }
            if (authority.equalsIgnoreCase(NP_LINK_REMOVE_ADS)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), RemoveAdsActivity.class);
            }
            if (authority.equalsIgnoreCase(NP_LINK_MAKE_PURCHASE)) {
                // A first path segment is taken as a SKU to buy at once, with store navigation 1;
                // without one, the store opens on its default view.
                if (pathSegments != null && pathSegments.size() > 0) {
                    String skuID = pathSegments.get(0);
                    Logger.debug(TAG, "skuid " + skuID);
                    nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                    nonHomeActivityIntent.putExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuID);
                    nonHomeActivityIntent.putExtra("com.android.gartabex.store.NAVIGATE", 1);
                } else {
                    nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                }
            }
            if (authority.equalsIgnoreCase(NP_LINK_MSG)) {
                // The message is looked up by the ID in the first path segment to find its
                // conversation; an empty ID leaves no intent, so the activity just finishes.
                if (pathSegments != null && pathSegments.size() > 0) {
                    String messageId = pathSegments.get(0);
                    if (!TextUtils.isEmpty(messageId)) {
                        Message message = gartaBexAPI.getMessageService().getMessageById(messageId);
                        nonHomeActivityIntent = new Intent(getBaseContext(), ConversationActivity.class);
                        nonHomeActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", message.getConversationId());
                        nonHomeActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_IS_TYPING", false);
                        nonHomeActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_NAVIGATE_MESSAGE_ID", messageId);
                    }
                } else {
                    finish();
                }
            }
            if (authority.equalsIgnoreCase(NP_LINK_CONVERSATION)) {
                // The first path segment is used directly as the conversation ID; unlike the
                // message branch, no lookup is made.
                if (pathSegments != null && pathSegments.size() > 0) {
                    String conversationId = pathSegments.get(0);
                    nonHomeActivityIntent = new Intent(getBaseContext(), ConversationActivity.class);
                    nonHomeActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
                    nonHomeActivityIntent.putExtra("com.gartabex.android.activity.BUNDLE_IS_TYPING", false);
                } else {
                    finish();
                }
            }
            if (authority.equalsIgnoreCase(NP_LINK_SUPPORT)) {
                // The email chooser is started here, and the method then falls through to the
                // final finish().
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.calling_error_support_button)));
            }
            if (authority.equalsIgnoreCase(NP_LINK_GROUP_COMPOSE)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), GroupComposeActivity.class);
            }
            if (authority.equalsIgnoreCase(NP_LINK_THEMES)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), ThemePickerActivity.class);
            }
            if (authority.equalsIgnoreCase(NP_LINK_CREDIT_SWAP)) {
                nonHomeActivityIntent = new Intent(getBaseContext(), CreditSwapActivity.class);
            }
            // A SKU name from the first path segment is resolved to a SKU ID through the remote
            // config service; every case that yields no ID finishes and returns.
            if (authority.equalsIgnoreCase(NP_LINK_SKU_GROUP)) {
                if(gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn()) {
                    if(pathSegments != null && pathSegments.size() > 0) {
                        if (pathSegments != null && pathSegments.size() > 0) {

                            String skuName = pathSegments.get(0);
                            Logger.debug(TAG, "skuName: " + skuName);
                            String skuId = "";
                            if (!TextUtils.isEmpty(skuName)) {

                                if (gartaBexAPI != null && gartaBexAPI.getUserService() != null && gartaBexAPI.getUserService().isLoggedIn() && gartaBexAPI.getUserService().getLoggedInUser() != null) {
                                    String country = gartaBexAPI.getUserService().getLoggedInUser().getCountry();
                                    if (!TextUtils.isEmpty(country)) {
                                        // US and CA users look up the SKU with their own country
                                        // string, for example "ca", while all other countries use
                                        // the key "row"; an empty country leaves skuId empty, and
                                        // the activity finishes.
                                        if (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("CA")) {
                                            if (gartaBexAPI.getFirebaseConfigService() != null) {
                                                skuId = gartaBexAPI.getFirebaseConfigService().getSkuID(skuName, country);
                                            }
                                        } else {
                                            if (gartaBexAPI.getFirebaseConfigService() != null) {
                                                skuId = gartaBexAPI.getFirebaseConfigService().getSkuID(skuName, "row");
                                            }
                                        }
                                    }
                                }

                                Logger.debug(TAG, "skuId: " + skuId);
                                // A resolved SKU opens the store with that SKU marked for
                                // immediate purchase.
                                if (!TextUtils.isEmpty(skuId)) {
                                    nonHomeActivityIntent = new Intent(getBaseContext(), StoreActivity.class);
                                    nonHomeActivityIntent.putExtra("com.android.gartabex.store.PURCHASE_INMEDIATELY", skuId);

                                } else {
                                    finish();
                                    return;
                                }
                            } else {
                                finish();
                                return;
                            }
                        }
                    } else {
                        finish();
                        return;
                    }
                } else {
                    finish();
                    return;
                }

            }

            Logger.debug(TAG, "nonHomeActivityIntent: " + nonHomeActivityIntent);
            // addNextIntentWithParentStack places the target's declared parent activities under
            // it, so Back from the target returns into the app rather than to whatever sent the
            // link.
            if (nonHomeActivityIntent != null) {
                taskStackBuilder.addNextIntentWithParentStack(nonHomeActivityIntent);
                nonHomeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                taskStackBuilder.startActivities();
            }
            // Reached by every branch that did not return earlier, including those that already
            // started their own activity.
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onWatchVideo() {
        // Called from the earn dialog; the progress dialog covers the wait, and
        // earningServiceListener reports the result, finishing when the video closes or showing an
        // error dialog.
        showFragmentDialog(ID_DIALOG_PROGRESS);
        gartaBexAPI.getAdsService().showVideos(new EarningCookieImpl(getApplicationContext(), this), getString(R.string.tapjoy_video_placement_string));
    }

    @Override
    public void onCompleteOffers() {
        // Same pattern as onWatchVideo, but for the offerwall placement.
        showFragmentDialog(ID_DIALOG_PROGRESS);
        gartaBexAPI.getAdsService().showOfferWall(new EarningCookieImpl(getApplicationContext(), this), getString(R.string.tapjoy_offerwall_placement_string));
    }

    @Override
    public void onInviteUser() {

    }

    @Override
    public void onBuyCredits() {

    }
    @Override
    public void onEarnCredits() {

    }

    @Override
    public void onMakeCall() {

    }

    @Override
    public void onDialogCancelled() {
        // Cancelling the earn dialog ends the whole link flow, because nothing else keeps this
        // activity alive.
        dismissDialog(TAG_DIALOG_EARN);
        finish();
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int dialogId, String value) {
        // A recaptcha confirmation shows the TPTN loading dialog, which the allocation callbacks
        // later dismiss; the 403 dialog instead opens a support email chooser and finishes; other
        // dialogs take no action.
        if (dialog instanceof RecaptchaFragmentDialog) {
            showFragmentDialog(GartaBexLinks.ID_DIALOG_TPTN_LOADING);
        } else if (dialogId == ID_DIALOG_ERROR_403) {
            final Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            startActivity(Intent.createChooser(sendToIntent, getString(R.string.calling_error_support_button)));
            finish();
        }
    }

    @Override
    public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int dialogId) {
        // The negative button dismisses the dialog by its mapped tag, and the activity stays open.
        final String tag = getFragmentDialogTag(dialogId);
        dismissDialog(tag);
    }

    @Override
    public void showFragmentDialog(final int dialogId) {
        // A fresh dialog is built for every call and shown under the tag mapped from the same ID,
        // which keeps dismissDialog able to find it.
        showFragmentDialog(getDialogById(dialogId), dialogId);
    }

    private void showFragmentDialog(final GartaBexCustomDialogFragment dialog, final int dialogId) {
        if (dialog != null) {
            // show() throws IllegalStateException when state has already been saved; the error is
            // logged and that dialog is simply not shown.
            try {
                dialog.show(getSupportFragmentManager(), getFragmentDialogTag(dialogId));
            } catch (final IllegalStateException error) {
                Logger.error(TAG, error);
            }
        }
    }

    private String getFragmentDialogTag(final int dialogId) {

        // Must stay in step with getDialogById and the ID constants; an ID missing here falls to
        // the default tag, and dismissDialog would then look up that tag instead.
        switch (dialogId) {
            case ID_DIALOG_EARN:
                return TAG_DIALOG_EARN;
            case ID_DIALOG_PROGRESS:
                return TAG_DIALOG_PROGRESS;
            case ID_DIALOG_EARNING_NO_INVENTORY:
                return TAG_DIALOG_EARNING_NO_INVENTORY;
            case ID_DIALOG_EARNING_ERROR:
                return TAG_DIALOG_EARNING_ERROR;
            case ID_DIALOG_RECAPTCHA:
                return TAG_DIALOG_RECAPTCHA;
            case ID_DIALOG_TPTN_LOADING:
                return TAG_DIALOG_TPTN_LOADING;
            default:
                return TAG_DIALOG_ERROR_402;
        }
    }

    private void dismissDialog(final String tag) {
        // A null tag or no fragment found under the tag is ignored; dismissAllowingStateLoss lets
        // callbacks that arrive after state is saved still close the dialog.
        if (getSupportFragmentManager() != null && tag != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected GartaBexCustomDialogFragment getDialogById(int dialogId) {
        // Builds a new fragment for the ID and returns the same value it stores in errorDialog.
        switch (dialogId) {
            case ID_DIALOG_EARNING_NO_INVENTORY:
                errorDialog = GartaBexCustomDialogFragment
                        .newInstance(dialogId, getString(R.string.earning_no_inventory_message),
                                getString(R.string.earning_error_dialog_title_text),
                                getString(R.string.btn_ok), false);
                break;
            case ID_DIALOG_EARNING_ERROR:
                errorDialog = GartaBexCustomDialogFragment
                        .newInstance(dialogId, getString(R.string.earning_error_message),
                                getString(R.string.earning_error_dialog_title_text),
                                getString(R.string.btn_ok), false);
                break;
            case ID_DIALOG_EARN:
                EarnCreditsDialogFragment earnCreditsDialogFragment = EarnCreditsDialogFragment.newInstance();
                earnCreditsDialogFragment.setDialogTitle(getString(R.string.more_menu_earn_credit).toUpperCase());
                earnCreditsDialogFragment.setDialogBody(getString(R.string.tips_earn_credit_body));
                // These six flags choose which options the earn dialog offers; here only the
                // fourth and fifth are enabled.
                earnCreditsDialogFragment.setDialogOptions(false, false, false, true, true, false);
                earnCreditsDialogFragment.setScreenName("EarnCredits");
                errorDialog = earnCreditsDialogFragment;
                break;
            case ID_DIALOG_PROGRESS:
                // The progress and TPTN loading dialogs are the same empty-message fragment; their
                // separate IDs keep separate tags, so each can be dismissed on its own.
                errorDialog = GartaBexCustomDialogFragment
                        .newInstance(dialogId, "", false, true);
                break;
            case ID_DIALOG_RECAPTCHA:
                errorDialog = RecaptchaFragmentDialog.newInstance();
                break;
            case ID_DIALOG_TPTN_LOADING:
                errorDialog = GartaBexCustomDialogFragment
                        .newInstance(dialogId, "", false, true);
                break;
            default:
                errorDialog = null;
        }
        return errorDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult " + resultCode + " requestCode " + requestCode);
        // Only activation results are handled here: success opens the APN settings, and any
        // result, including cancellation, finishes the activity; other request codes go to the
        // superclass.
        if (requestCode == REQUEST_ACTIVATE_SIM_CARD) {
            if (resultCode == RESULT_OK) {
                Logger.debug(TAG, "redeem Received a successful sim activation response so lets show ApnSettingsActivity.");
                Intent intentApn = new Intent(this, ApnSettingsActivity.class);
                startActivity(intentApn);
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Earning Service Listener
     */
    private EarningServiceListener earningServiceListener = new EarningServiceListener() {
        // Receives results of the video and offerwall flows started by this activity; closing
        // either one finishes the activity, and errors replace the progress view with an error
        // dialog.
        @Override
        public void onShowVideo() {
            Logger.debug(TAG, "onShowVideo");
        }

        @Override
        public void onVideoClosed() {
            Logger.debug(TAG, "onVideoClosed.");
            finish();
        }

        @Override
        public void onShowOfferWall() {
            Logger.debug(TAG, "onShowOfferWall");
        }

        @Override
        public void onShowOfferWallClosed() {
            Logger.debug(TAG, "onShowOfferWallClosed");
            finish();
        }

        @Override
        public void onVideoCredited(int amount) {

        }

        @Override
        public void onShowVideoError(final EarningErrorCode errorCode) {
            Logger.debug(TAG, "onShowVideoError, errorCode: " + errorCode);
            // An empty video inventory gets the no-inventory dialog; any other error gets the
            // generic error dialog.
            if (errorCode == EarningErrorCode.NO_VIDEO) {
                Logger.debug(TAG, "No Videos in Inventory.: " + errorCode + ", show Dialog.");
                showFragmentDialog(ID_DIALOG_EARNING_NO_INVENTORY);
            } else {
                if (errorCode == EarningErrorCode.FAILED) {
                    // A FAILED code first restarts earning initialization, then shows the generic
                    // error dialog.
                    gartaBexAPI.getAdsService().initEarning(new EarningCookieImpl(getApplicationContext(), GartaBexLinks.this), false);
                }
                Logger.debug(TAG, "Error no videos found.: " + errorCode + ", show Dialog.");
                showFragmentDialog(ID_DIALOG_EARNING_ERROR);
            }
        }

        @Override
        public void onShowOfferWallError(final EarningErrorCode errorCode) {
            Logger.debug(TAG, "onShowOfferWallError, errorCode: " + errorCode);
            // The offerwall uses the same split as videos, but no code triggers reinitialization
            // here.
            if (errorCode == EarningErrorCode.NO_OFFER_WALL) {
                Logger.debug(TAG, "No Offer wall in Inventory.: " + errorCode + ", show Dialog.");
                showFragmentDialog(ID_DIALOG_EARNING_NO_INVENTORY);
            } else {
                Logger.debug(TAG, "Error No Offer wall: " + errorCode + ", show Dialog.");
                showFragmentDialog(ID_DIALOG_EARNING_ERROR);
            }
        }

        @Override
        public void onShowGameDemo() {

        }

        @Override
        public void onGameDemoFinished() {

        }

        @Override
        public void onGameDemoError(final EarningErrorCode errorCode) {

        }
    };
}
