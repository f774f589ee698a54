/*
 * Wraps the Firebase Remote Config client as the app's FirebaseConfigService. The constructor gets
 * the client only when a FirebaseApp is initialized. It then installs in-app defaults from an XML
 * resource, sets a 15-minute fetch cache and starts a fetch. When the fetch completes, the result
 * is activated and each registered listener is told of success or failure through a Runnable
 * posted with the UIHandler. Named getters build keys from fixed strings and read them through
 * typed readers. Without a client, every reader returns a fixed fallback and syncConfig does
 * nothing.
 */
package com.gartabex.android.configuration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.gartabex.android.R;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FirebaseConfigServiceImpl implements FirebaseConfigService, Destroyable {
    private static String TAG = "FirebaseConfigServiceImpl";
    /**
     * Age in seconds, passed to fetch, that cached values may reach before a fetch must go to the
     * server; it stays 0 when no client exists, though syncConfig then never fetches.
     */
    private long cacheExpiration;
    /**
     * Null whenever no FirebaseApp was initialized or getInstance threw; every method checks it
     * before use and falls back.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Used only in the constructor, to list the initialized FirebaseApp instances.
     */
    private Context mContext;

    /**
     * Static fields initialize in textual order, so this prefix must stay declared above the keys
     * built from it, or those keys would begin with "null".
     */
    private static String MVNO_SETTINGS_PREFIX = "mvno_settings_";
    private static String KEY_MVNO_SETTINGS_CURRENT_MONTHLY_PRICE =
            MVNO_SETTINGS_PREFIX + "current_monthly_price";

    /**
     * The same ordering rule applies: "mvno_settings_url_" + "pu_learn_more" gives
     * "mvno_settings_url_pu_learn_more", and likewise for each URL key below.
     */
    private static String MVNO_SETTINGS_URL_PREFIX = "mvno_settings_url_";
    private static String KEY_MVNO_SETTINGS_URL_PU_LEARN_MORE =
            MVNO_SETTINGS_URL_PREFIX + "pu_learn_more";
    private static String KEY_MVNO_SETTINGS_URL_PU_GET_NPGO =
            MVNO_SETTINGS_URL_PREFIX + "pu_get_npgo";
    private static String KEY_MVNO_SETTINGS_URL_SA_INSTALL_GUIDE =
            MVNO_SETTINGS_URL_PREFIX + "sa_install_guide";
    private static String KEY_MVNO_SETTINGS_URL_SA_GET_SIM =
            MVNO_SETTINGS_URL_PREFIX + "sa_get_sim";
    private static String KEY_MVNO_SETTINGS_URL_AC_SUPPORT =
            MVNO_SETTINGS_URL_PREFIX + "ac_support";
    private static String KEY_MVNO_SETTINGS_URL_MA_ADD_LINE =
            MVNO_SETTINGS_URL_PREFIX + "ma_add_line";
    private static String KEY_MVNO_SETTINGS_URL_MA_ADD_DATA =
            MVNO_SETTINGS_URL_PREFIX + "ma_add_data";
    private static String KEY_MVNO_SETTINGS_URL_MA_MANAGE_ACCOUNT =
            MVNO_SETTINGS_URL_PREFIX + "ma_manage_account";
    private static String KEY_MVNO_SETTINGS_URL_MA_GET_HELP =
            MVNO_SETTINGS_URL_PREFIX + "ma_get_help";
    private static String KEY_MVNO_SETTINGS_URL_MA_LEARN_MORE =
            MVNO_SETTINGS_URL_PREFIX + "ma_learn_more";
    private static String KEY_MVNO_SETTINGS_URL_MA_RESTART =
            MVNO_SETTINGS_URL_PREFIX + "ma_restart";
    private static String KEY_WALKTHROUGH_SETTINGS_INVITE_ENABLED = "walkthrough_settings_invite_enabled";
    private static String KEY_COMPOSE_SETTINGS_MAX_RECIPIENTS = "compose_settings_max_recipients";
    private static String KEY_NPTN_SETTINGS_FORCE_RECAPTCHA = "nptn_settings_force_recaptcha";
    private static String KEY_LOGIN_NOTIFICATION_TIMEOUT = "user_login_notification_timeout";
    private static String KEY_LOGOUT_NOTIFICATION_TIMEOUT = "user_logout_notification_timeout";
    /**
     * Ends with an underscore because getMaxNptnChangeForLocale appends either a lowercased locale
     * or the literal "default".
     */
    private static String KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES = "nptn_settings_max_nptn_changes_";
    /**
     * Combined in getSkuID with a SKU title, an underscore and a lowercased variant.
     */
    private static String SKUGROUP_PREFIX = "skugroup_";
    private static String KEY_INVITE_BANNER_TITLE = "convo_sms_invite_title";
    private static String KEY_INVITE_BANNER_BODY = "convo_sms_invite_body";
    private static String KEY_REWARDED_VIDEO_ENABLED = "rewarded_video_enabled";
    private static String KEY_NPGO_ACTIVATION_ENABLED = "npgo_activation_enabled";
    private static String KEY_IAP_CONSUMABLES_ENABLED = "iap_consumables_enabled";
    private static String KEY_BLOCKING_MAX_CONTACT_METHODS = "blocking_max_contact_methods";
    private static String KEY_CUTOUTS_SHELF_ENABLED = "cutouts_shelf_enabled";
    private static String KEY_MAINTENANCE_MODE_ENABLED = "maintenance_mode_enabled";
    private static String KEY_MAINTENANCE_MODE_TEXT = "maintenance_mode_message";
    private static final String KEY_EARNING_LEDGER_ENABLED = "balance_history_enabled";
    private static String KEY_MORE_MENU_PROMOTION_TITLE = "more_menu_promotion_title";
    private static String KEY_MORE_MENU_PROMOTION_BODY = "more_menu_promotion_body";
    private static String KEY_MORE_MENU_PROMOTION_LINK = "more_menu_promotion_link";
    private static String KEY_FEATURED_TOP_UP_ENABLED = "featured_top_up_enabled";
    private static String KEY_MIGRATION_OPT_IN = "migration_opt_in";
    private static String KEY_GAME_DEMO_ENABLED = "game_demo_enabled";
    private static String KEY_XMPP_CONNECTION_MAX_BACKOFF = "xmpp_connection_max_backoff";
    private static String KEY_SIGN_UP_FORCE_RECAPTCHA = "sign_up_force_recaptcha";
    private static final String KEY_SMART_REPLY_ENABLED = "smart_reply_enabled";
    private static final String KEY_EMAIL_CODE_ENABLED = "email_code_enabled";
    private static final String KEY_TPTN_REQUIRES_VERIFIED_MATCHABLE = "tptn_requires_verified_matchable";

    private static String KEY_WEB_LINK_TERMS = "web_link_terms";
    private static String KEY_WEB_LINK_FORGOT_PASSWORD = "web_link_forgot_password";
    private static String KEY_WEB_LINK_FAQ = "web_link_faq";
    private static String KEY_WEB_LINK_ABOUT = "web_link_about";
    private static String KEY_WEB_LINK_LICENSES = "web_link_licenses";
    private static String KEY_WEB_LINK_SUPPORT = "web_link_support";
    private static String KEY_WEB_LINK_RECAPTCHA = "web_link_recaptcha";
    private static String KEY_WEB_LINK_RECAPTCHA_VALIDATE = "web_link_recaptcha_validate";
    private static String KEY_WEB_LINK_INVITE = "web_link_invite";

    /**
     * Constant order is part of the contract: getUpdateType indexes values() with the remote
     * integer, so 0 is None, 1 Suggested and 2 Forced, and reordering or inserting constants
     * changes what each remote number means.
     */
    public enum UpdateType {
        None,
        Suggested,
        Forced;

        @Override
        public String toString() {
            String updateTypeString = "";
            switch (this) {
                case None:
                    updateTypeString = "null";
                    break;
                case Suggested:
                    updateTypeString = "suggested";
                    break;
                case Forced:
                    updateTypeString = "force";
                    break;
            }
            return updateTypeString;
        }
    }

    private static String KEY_LAST_SEEN_AUTO_POST = "last_seen_auto_post";
    private static String KEY_APP_UPDATE_URL = "app_update_url";
    private static String KEY_APP_UPDATE_TYPE = "app_update_type";
    private static String KEY_APP_UPDATE_STRING = "app_update_string";


    /**
     * The same list object is read by the fetch callback and emptied by destroy, which locks on
     * it.
     */
    private final List<FireBaseConfigurationListener> fireBaseConfigurationListeners;
    private UIHandler uiHandler;

    /**
     * Order matters: the client is obtained and configured first, the listener list is created
     * before syncConfig because the fetch callback iterates it, and syncConfig runs last so the
     * first fetch uses the computed cacheExpiration.
     */
    public FirebaseConfigServiceImpl(Context context, UIHandler uiHandler) {
        this.cacheExpiration = 0;
        this.mContext = context;
        this.uiHandler = uiHandler;
        Logger.debug(TAG, "FirebaseApp.getApps(mContext).isEmpty(): " + FirebaseApp.getApps(mContext).isEmpty());
        // getInstance is attempted only when at least one FirebaseApp exists; any exception it
        // throws is logged and leaves the client null.
        if (!FirebaseApp.getApps(mContext).isEmpty()) {
            try {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        // Built even when no client exists, but applied only inside the null check below.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        if (mFirebaseRemoteConfig != null) {
            // set in-app defaults
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // Values from this XML resource are what the readers return for keys the server has
            // not supplied, and before the first activation.
            mFirebaseRemoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);

            // cache configuration for 15 minutes
            cacheExpiration = 60 * 15; // 15 minutes in seconds.

            // Reads the setting back from the client's info. Developer mode was just set to false,
            // so cacheExpiration normally stays 900 seconds; it drops to 0, fetching on every
            // sync, only if the info reports developer mode on.
            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }
        }

        fireBaseConfigurationListeners = new ArrayList<FireBaseConfigurationListener>();
        Logger.debug(TAG, "cacheExpiration: " + cacheExpiration);
        // Starts the first fetch; listeners that register after it completes miss its report and
        // hear only about later syncConfig calls.
        syncConfig();
    }

    /**
     * sync the config.
     */
    @Override
    public void syncConfig() {
        // With no client nothing is fetched and no listener is called, so anyone waiting for a
        // report never gets one.
        if (mFirebaseRemoteConfig != null) {
            // A call within cacheExpiration seconds of the last successful fetch can complete from
            // cache without contacting the server, and it is still reported as success.
            mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Logger.debug(TAG, "syncConfig() - Fetch Succeeded");
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        mFirebaseRemoteConfig.activateFetched();
                        // Reported after activation, so listeners that read values in their
                        // callback see the newly fetched ones.
                        reportConfigurationLoadedOrLoadFailed(true);

                    } else {
                        Logger.debug(TAG, "syncConfig() - Fetch Failed");
                        // On failure the previously active or default values stay in effect for
                        // every reader.
                        reportConfigurationLoadedOrLoadFailed(false);
                    }

                }
            });
        }
    }

    @Override
    public void registerFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener) {
        Logger.debug(TAG, "registerFireBaseConfigurationListener: " + fireBaseConfigurationListener + ", fireBaseConfigurationListeners.size(): " +  fireBaseConfigurationListeners.size());
        fireBaseConfigurationListeners.add(fireBaseConfigurationListener);
    }

    @Override
    public void unregisterFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener) {
        Logger.debug(TAG, "unregisterFireBaseConfigurationListener: " + fireBaseConfigurationListener + ", fireBaseConfigurationListeners.size(): " +  fireBaseConfigurationListeners.size());
        fireBaseConfigurationListeners.remove(fireBaseConfigurationListener);
    }

    /**
     * Runs on the thread that delivers the fetch result and posts a separate Runnable for each
     * listener through uiHandler, so callbacks execute on the UI thread. Each Runnable captures
     * isLoadedSuccess: true calls onFireBaseConfigurationLoaded and false calls
     * onFireBaseConfigurationLoadingFailed.
     */
    private void reportConfigurationLoadedOrLoadFailed(final boolean isLoadedSuccess) {
        for (final FireBaseConfigurationListener firebaseConfigurationListener :
                fireBaseConfigurationListeners) {
            uiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLoadedSuccess) {
                        firebaseConfigurationListener.onFireBaseConfigurationLoaded();
                    } else {
                        firebaseConfigurationListener.onFireBaseConfigurationLoadingFailed();
                    }
                }
            });
        }
    }

    /**
     * Each getter from here on reads one fixed key through the typed readers near the end of the
     * class, so without a client it returns "", false or 0.
     */
    @Override
    public String getMvnoCurrentMonthlyPrice() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_CURRENT_MONTHLY_PRICE);
    }

    @Override
    public boolean isWalkThroughInviteEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_WALKTHROUGH_SETTINGS_INVITE_ENABLED);
    }

    @Override
    public int getMaxConvoRecepients() {
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_COMPOSE_SETTINGS_MAX_RECIPIENTS);
    }

    @Override
    public String getUpdateStringUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_APP_UPDATE_URL);
    }

    @Override
    public Object getUpdateType() {
        Object updateType;
        Object[] allUpdateType = UpdateType.values();
        try {
            updateType = allUpdateType[getIntegerValue(FirebaseConfigServiceImpl.KEY_APP_UPDATE_TYPE)];
        } catch (NumberFormatException e) {
            Logger.debug(TAG, "getUpdateType() NumberFormatException UpdateType.None");
            updateType = UpdateType.None;
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.debug(TAG, "getUpdateType() ArrayIndexOutOfBoundsException UpdateType.None");
            updateType = UpdateType.None;
        }
        return updateType;
    }

    @Override
    public String getUpdateString() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_APP_UPDATE_STRING);
    }

    @Override
    public boolean isForceRecaptcha() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_NPTN_SETTINGS_FORCE_RECAPTCHA);
    }

    @Override
    public int getMaxNptnChangeForLocale(String locale) {
        if (mFirebaseRemoteConfig != null) {
            String localeKey = FirebaseConfigServiceImpl.KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + locale.toLowerCase();
            FirebaseRemoteConfigValue localeValue = mFirebaseRemoteConfig.getValue(localeKey);
            // Source 0 is the library's static source, meaning neither the server nor the in-app
            // defaults hold the locale key, so the "_default" key is read instead; a default or
            // remote source reads the locale key itself.
            if (null != localeValue) {
                //If no value is set for this locale, use the "default" key instead
                if (localeValue.getSource() == 0) {
                    return getIntegerValue(FirebaseConfigServiceImpl.KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default");
                } else {
                    return getIntegerValue(localeKey);
                }
            }

            // Reached only if getValue returns null, and then reads the same default key as the
            // missing-locale case.
            return getIntegerValue(FirebaseConfigServiceImpl.KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default");
        }
        // Without a client getIntegerValue returns 0 here, whatever the locale.
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default");
    }

    @Override
    public boolean shouldAutoPost() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_LAST_SEEN_AUTO_POST);
    }

    @Override
    public String getMvnoProspectiveUserLearnMoreUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_PU_LEARN_MORE);
    }

    @Override
    public String getMvnoProspectiveUserGetNpGoUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_PU_GET_NPGO);
    }

    @Override
    public String getMvnoSimActivationInstallGuideUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_SA_INSTALL_GUIDE);
    }

    @Override
    public String getMvnoSimActivationGetSimUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_SA_GET_SIM);
    }

    @Override
    public String getMvnoAccountSupportUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_AC_SUPPORT);
    }

    @Override
    public String getMvnoManageAccountAddLineUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_ADD_LINE);
    }

    @Override
    public String getMvnoManageAccountAddDataUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_ADD_DATA);
    }

    @Override
    public String getMvnoManageAccountManageAccountUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_MANAGE_ACCOUNT);
    }

    @Override
    public String getMvnoManageAccountGetHelpUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_GET_HELP);
    }

    @Override
    public String getMvnoManageAccountLearnMoreUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_LEARN_MORE);
    }

    @Override
    public String getMvnoManageAccountRestartUrl() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MVNO_SETTINGS_URL_MA_RESTART);
    }

    @Override
    public String getSkuID(String skuTitle, String variant) {
        return getStringValue(FirebaseConfigServiceImpl.SKUGROUP_PREFIX + skuTitle + "_" + variant.toLowerCase());
    }

    @Override
    public int getLoginNotificationTimeout() {
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_LOGIN_NOTIFICATION_TIMEOUT);
    }

    @Override
    public boolean getRewardedVideoEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_REWARDED_VIDEO_ENABLED);
    }

    @Override
    public int getLogoutNotificationTimeout() {
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_LOGOUT_NOTIFICATION_TIMEOUT);
    }

    @Override
    public String getInviteBannerTitle() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_INVITE_BANNER_TITLE);
    }

    @Override
    public String getInviteBannerBody() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_INVITE_BANNER_BODY);
    }

    @Override
    public boolean isNPGoActivationEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_NPGO_ACTIVATION_ENABLED);
    }

    @Override
    public boolean isIapConsumablesEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_IAP_CONSUMABLES_ENABLED);
    }

    @Override
    public String getWebLinkTerms() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_TERMS);
    }

    @Override
    public String getWebLinkForgotPassword() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_FORGOT_PASSWORD);
    }

    @Override
    public String getWebLinkFaq() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_FAQ);
    }

    @Override
    public String getWebLinkAbout() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_ABOUT);
    }

    @Override
    public String getWebLinkLicenses() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_LICENSES);
    }

    @Override
    public String getWebLinkSupport() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_SUPPORT);
    }

    @Override
    public String getWebLinkRecaptcha() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_RECAPTCHA);
    }

    @Override
    public String getWebLinkRecaptchaValidate() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_RECAPTCHA_VALIDATE);
    }

    @Override
    public String getWebLinkInvite() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_WEB_LINK_INVITE);
    }

    @Override
    public int getBlockingMaxContactMethods() {
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_BLOCKING_MAX_CONTACT_METHODS);
    }

    @Override
    public int getIntegerValue(String key){
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getIntegerValue(String key): " + ((int)mFirebaseRemoteConfig.getLong(key)));
            return (int)mFirebaseRemoteConfig.getLong(key);
        }
        return 0;
    }

    @Override
    public long getLongValue(String key) {
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getLong(key): " + mFirebaseRemoteConfig.getLong(key));
            return mFirebaseRemoteConfig.getLong(key);
        }
        return 0;
    }

    @Override
    public float getFloatValue(String key) {
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getFloatValue(String key): " + ((float)mFirebaseRemoteConfig.getDouble(key)));
            return (float) mFirebaseRemoteConfig.getDouble(key);
        }
        return 0;
    }

    @Override
    public double getDoubleValue(String key) {
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getDoubleValue(String key): " + mFirebaseRemoteConfig.getDouble(key));
            return mFirebaseRemoteConfig.getDouble(key);
        }
        return 0;
    }

    @Override
    public boolean getBooleanValue(String key){
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getBooleanValue(String key): " + mFirebaseRemoteConfig.getBoolean(key));
            return mFirebaseRemoteConfig.getBoolean(key);
        }
        return false;
    }

    @Override
    public String getStringValue(String key){
        if (mFirebaseRemoteConfig != null) {
            Logger.debug(TAG, "Key: " + key + ", getStringValue(String key): " + mFirebaseRemoteConfig.getString(key) + ", mFirebaseRemoteConfig.getString(key).isEmpty(): " + mFirebaseRemoteConfig.getString(key).isEmpty());
            return mFirebaseRemoteConfig.getString(key);
        }
        return "";
    }

    @Override
    public void destroy() {
        synchronized (fireBaseConfigurationListeners) {
            fireBaseConfigurationListeners.clear();
        }
    }

    @Override
    public boolean isCutOutsShelfEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_CUTOUTS_SHELF_ENABLED);
    }

    @Override
    public boolean isMaintenanceModeEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_MAINTENANCE_MODE_ENABLED);
    }

    @Override
    public String getMaintenanceModeText() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MAINTENANCE_MODE_TEXT);
    }

    @Override
    public boolean isEarningLedgerEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_EARNING_LEDGER_ENABLED);
    }

    @Override
    public String getMoreMenuPromotionTitle() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MORE_MENU_PROMOTION_TITLE);
    }

    @Override
    public String getMoreMenuPromotionBody() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MORE_MENU_PROMOTION_BODY);
    }

    @Override
    public String getMoreMenuPromotionLink() {
        return getStringValue(FirebaseConfigServiceImpl.KEY_MORE_MENU_PROMOTION_LINK);
    }

    @Override
    public boolean isFeaturedTopUpEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_FEATURED_TOP_UP_ENABLED);
    }

    @Override
    public int getFirebaseRemoteConfigValueSource(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getValue(key).getSource();
        }

        return 1;
    }

    @Override
    public boolean isMigrationOptInEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_MIGRATION_OPT_IN);
    }

    @Override
    public boolean isGameDemoEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_GAME_DEMO_ENABLED);
    }

    @Override
    public int getXmppConnectionMaxBackoff() {
        return getIntegerValue(FirebaseConfigServiceImpl.KEY_XMPP_CONNECTION_MAX_BACKOFF);
    }

    @Override
    public boolean isSignUpForceRecaptcha() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_SIGN_UP_FORCE_RECAPTCHA);
    }

    @Override
    public boolean isSmartReplyEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_SMART_REPLY_ENABLED);
    }

    @Override
    public boolean isEmailCodeEnabled() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_EMAIL_CODE_ENABLED);
    }

    @Override
    public boolean isTptnRequiresVerifiedMatchable() {
        return getBooleanValue(FirebaseConfigServiceImpl.KEY_TPTN_REQUIRES_VERIFIED_MATCHABLE);
    }
}
