/*
 * Persists app settings, one-time flags, timestamps, counters and small JSON blobs in Android
 * SharedPreferences behind the StorageWrapper interface. Most values sit in one app-wide file.
 * Persona or user values go to a file named by that identifier, which is opened lazily and cached
 * in preferencesMap. The typed save helpers write directly on the main thread and otherwise post
 * the write to a main-looper Handler, so a save made on a background thread becomes readable only
 * after that post runs. Structured values are stored as Gson or org.json strings, three
 * configurations come from raw resources, and destroy clears the app-wide file but writes back
 * selected user settings.
 */
package com.gartabex.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.i18n.CountryCode;
import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.billing.Order;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;
import com.gartabex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StorageImpl contains all methods that save or retrieve information from the shared preferences
 */
public final class StorageImpl implements StorageWrapper, Destroyable {

    private static final String TAG = StorageImpl.class.getSimpleName();

    /**
     * Each constant below is a key inside a SharedPreferences file. The string value, not the Java
     * name, is what lands on the device, so changing a string leaves data already stored under the
     * old key unread by these methods, while renaming the constant itself changes nothing stored.
     */
    private static final String HEADS_UP_ENABLED = "com.gartabex.android.HEADS_UP_ENABLED";
    private static final String EMOJI_TONES_VISIBLE = "com.gartabex.android.EMOJI_TONES_VISIBLE";
    private static final String HAS_MESSAGES = "com.gartabex.android.HAS_MESSAGES";
    private static final String HAS_CALL_LOGS = "com.gartabex.android.HAS_CALL_LOGS";
    private static final String HAS_QUERIED_HISTORY_FROM_NETWORK = "com.gartabex.android.HAS_QUERIED_HISTORY_FROM_NETWORK";
    /**
     * Unlike most keys here, this one is read and written only in per-persona files, so each
     * persona keeps its own last history query time; the call-history key below works the same
     * way.
     */
    private static final String KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP = "KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP";

    private static final String KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP = "KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP";
    private static final String HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK = "com.gartabex.android.HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK";
    private static final String MVNO_DATA_BALANCE = "com.gartabex.android.MVNO_DATA_BALANCE";
    private static final String MVNO_DATA_BALANCE_TIMESTAMP = "com.gartabex.android.MVNO_DATA_BALANCE_TIMESTAMP";
    private static final String BYPASS_LOCK_SCREEN = "com.gartabex.android.BYPASS_LOCK_SCREEN";
    private static final String HAS_OPT_IN_MAKE_IT_FREE = "com.gartabex.android.HAS_OPT_IN_MAKE_IT_FREE";
    private static final String HAS_SEEN_NO_BALANCE_INFORMATION_ONCE = "com.gartabex.android.HAS_SEEN_NO_BALANCE_INFORMATION_ONCE";
    private static final String MVNO_SIM_STATUS = "com.gartabex.android.MVNO_SIM_STATUS";
    private static final String MVNO_SIM_STATUS_TIMESTAMP = "com.gartabex.android.MVNO_SIM_STATUS_TIMESTAMP";
    private static final String PRODUCTS_LOADED_TIMESTAMP = "com.gartabex.android.PRODUCTS_LOADED_TIMESTAMP";
    private static final String EMOJITONES_ETAG = "com.gartabex.android.EMOJITONES_ETAG";
    private static final String EMOJITONES_RAW_DATA = "com.gartabex.android.EMOJITONES_RAW_DATA";
    private static final String EMOJITONES_TIMESTAMP = "com.gartabex.android.EMOJITONES_TIMESTAMP";
    private static final String MVNO_SIM_STATUS_SIM_SERIAL = "com.gartabex.android.MVNO_SIM_STATUS_SIM_SERIAL";
    /**
     * Kept in the app-wide file. It holds the JID string that saveLastLoggedInPersonaIdentifier
     * derives from a persona, which is also the name of that persona's own preferences file.
     */
    private static final String LAST_LOGGED_IN_PERSONA_IDENTIFIER = "com.gartabex.android.LAST_LOGGED_IN_PERSONA_IDENTIFIER";
    private static final String PREFERENCES_FIND_FRIENDS = "com.gartabex.android.PREFERENCES_FIND_FRIENDS";
    private static final String PREFERENCES_ASKED_FOR_FIND_FRIENDS = "com.gartabex.android.PREFERENCES_ASKED_FIND_FRIENDS";
    private static final String GIF_HAS_BEEN_OPT_IN = "com.gartabex.android.GIF_HAS_BEEN_OPT_IN";
    /**
     * Name of the app-wide preferences file opened in the constructor; per-persona and per-user
     * files use their identifier strings as file names instead.
     */
    private static final String APP_PREFS = "com.gartabex.storage.app_prefs";
    /**
     * Both ticket keys are used only in per-persona files, so tickets for different personas sit
     * in different files and do not overwrite each other.
     */
    private static final String TICKET_GRANTING = "com.gartabex.android.ticket_granting";
    private static final String TICKET_SERVICE = "com.gartabex.android.ticket_service";
    /**
     * Both failed-purchase keys are used only in per-user files named by the user id, and each
     * holds a Gson JSON map of orders.
     */
    private static final String FAILED_PURCHASES = "com.gartabex.android.FAILED_PURCHASES";

    private static final String FAILED_PURCHASE_REGISTRATIONS = "com.gartabex.android.FAILED_PURCHASE_REGISTRATIONS";
    /**
     * Per-persona key for the device id that getDeviceId creates on first request and then reuses.
     */
    private static final String PERSONA_DEVICE_ID = "com.gartabex.android.DEVICE_ID_PERSONA";
    /**
     * Keys starting with pref_key_, and the two starting with pre_key_, live in the same app-wide
     * file as the rest; the prefix changes nothing in how this class reads or writes them.
     */
    private static final String SETTING_TEXT_TONE = "pref_key_text_tone";
    private static final String SETTING_RINGTONE = "pref_key_ringtone";
    private static final String SETTING_INVITE_PROMPT = "pref_key_invite_prompt";
    private static final String SETTING_ENTITLEMENT_CHECK = "pref_key_entitlement_check_on_off";
    private static final String SETTING_SINGLE_TICKET_CHECK = "pref_key_single_ticket_check_on_off";
    private static final String SETTING_COUNTRY_CODE = "pref_key_country_code";
    private static final String SETTING_ADDRESS_BOOK_COUNTRY_CODE = "pref_key_address_book_country_code";
    private static final String SETTING_FCM_TOKEN = "pref_key_fcm_token";
    private static final String SETTING_APP_VERSION = "pref_key_app_version";
    private static final String SETTING_WEFI_ENABLED = "pref_key_wefi_enabled";
    private static final String SETTING_IMSI = "pref_key_imsi";
    private static final String SETTING_SIM_SERIAL = "pref_key_sim_serial";
    private static final String SETTING_EMERGENCY_OPT_IN = "pre_key_emergency_opt_in";
    private static final String SETTING_ENABLE_VIBRATE = "pref_key_enable_vibrate";
    private static final String SETTING_ENABLE_VIBRATE_RINGING = "pref_key_enable_vibrate_ringing";
    private static final String SETTING_ENABLE_WAKE_SCREEN = "pre_key_wake_screen";
    private static final String SETTING_ENABLE_NOTIFICATIONS = "pref_key_enable_notifications";
    private static final String SETTING_ENABLE_QUICK_REPLY = "pref_key_enable_quick_reply";

    private static final String SETTING_THEME = "pref_key_theme_check_on_off";
    private static final String SETTING_FAB_COLOR = "pref_key_fab_color";
    /**
     * Written together with SETTING_LAST_TIMESTAMP_CONFIGURATION by saveConfiguration, so that
     * timestamp records when the cached configuration string was last replaced.
     */
    private static final String SETTING_CONFIGURATION_CACHE = "com.gartabex.android.SETTING_CONFIGURATION_CACHE";
    private static final String SETTING_LAST_TIMESTAMP_CONFIGURATION = "com.gartabex.android.SETTING_LAST_TIMESTAMP_CONFIGURATION";
    /**
     * Of the location keys, saveLastKnownLocation and getLastKnownLocation use the provider key,
     * the two _STRING keys and the timestamp key; latitude is kept under the ALTITUDE_STRING key.
     */
    private static final String SETTING_LASTKNOWN_LOCATION_PROVIDER = "com.gartabex.android.LASTKNOWN_LOCATION_PROVIDER";
    private static final String SETTING_LASTKNOWN_LOCATION_ALTITUDE = "com.gartabex.android.LASTKNOWN_LOCATION_ALTITUDE";
    private static final String SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING = "com.gartabex.android.LASTKNOWN_LOCATION_ALTITUDE_STRING";
    private static final String SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING = "com.gartabex.android.LASTKNOWN_LOCATION_LONGITUDE_STRING";
    private static final String SETTING_LASTKNOWN_LOCATION_LONGITUDE = "com.gartabex.android.LASTKNOWN_LOCATION_LONGITUDE";
    private static final String SETTING_LASTKNOWN_LOCATION_TIMESTAMP = "com.gartabex.android.LASTKNOWN_LOCATION_TIMESTAMP";
    private static final String SETTING_FORCE_EMPTY_PUSH_TOKEN = "pref_key_force_empty_push_token";
    private static final String SETTING_FORCE_INVALID_PUSH_TOKEN = "pref_key_force_invalid_push_token";
    private static final String SETTING_FORCE_BANNERS = "pref_key_force_banners";
    private static final String SETTING_IS_SMART_REPLY_ENABLED = "pref_key_is_smart_reply_enabled";

    private static final String CONTACTS_MATCHING_DONE = "com.gartabex.android.CONTACTS_MATCHING_DONE";
    private static final String CONTACTS_MATCHING_TIMESTAMP = "com.gartabex.android.CONTACTS_MATCHING_TIMESTAMP";

    /**
     * Holds the ordinal of a UrlHelper.Environments constant rather than its name, so reordering
     * that enum changes which environment a stored value selects.
     */
    public static final String SETTING_ENVIRONMENT = "pref_key_environment";
    private static final String SAVED_GIF_SEARCHES = "com.gartabex.android.SAVED_GIF_SEARCHES";

    private static final String PERSONA_PRODUCT_TRANSLATIONS = "com.gartabex.android.PERSONA_PRODUCT_TRANSLATIONS";

    private static final String SERVERS_SAVED = "com.gartabex.android.SERVER";
    private static final String STICKERS_TIMESTAMP = "com.gartabex.android.STICKERS_TIMESTAMP";
    private static final String IS_USER_MIGRATED = "com.gartabex.android.IS_USER_MIGRATED";
    private static final String HAS_APP_TO_APP = "com.gartabex.android.HAS_APP_TO_APP";
    private static final String HAS_APP_TO_GROUP = "com.gartabex.android.HAS_APP_TO_GROUP";
    private static final String USER_DEVICE_PUSHTYPE = "com.gartabex.android.USER_DEVICE_PUSHTYPE";
    private static final String AD_SUPPORTED_SHOWN = "com.gartabex.android.AD_SUPPORTED_SHOWN";
    private static final String SETTING_FIND_FRIENDS = "pref_key_find_friend";

    private static final String EMOJITONE_TUTORIAL_SHOWN = "com.gartabex.android.EMOJITONE_TUTORIAL_SHOWN";
    private static final String FREQUENT_CONTACTED = "com.gartabex.android.FREQUENT_CONTACTED";
    private static final String MY_STICKER_DETAILS = "com.gartabex.android.MY_STICKER_DETAILS";
    /**
     * Holds a JSON object string that maps notification keys to integers; it is written and parsed
     * with org.json rather than Gson.
     */
    private static final String NOTIFICATIONS_QUEUE = "com.gartabex.android.NOTIFICATIONS_QUEUE";
    private static final String APP_FIRST_SESSION = "com.gartabex.android.APP_FIRST_SESSION";
    private static final String APP_VERSION = "com.gartabex.android.APP_VERSION";
    private static final String GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED = "com.gartabex.android.GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED";
    /**
     * The sim state, phone type, verification and ad-free keys read back as -1, and the network
     * operator and MVNO status as an empty string, until something has been stored.
     */
    private static final String CURRENT_SIM_STATE = "appboy_key_current_sim_state";
    private static final String CURRENT_PHONE_TYPE = "appboy_key_current_phone_type";
    private static final String CURRENT_NETWORK_OPERATOR = "appboy_key_current_network_operator";
    private static final String CURRENT_MVNO_STATUS = "appboy_key_current_mvno_status";
    private static final String HAS_VERIFIED_PHONE = "appboy_key_has_verified_phone";
    private static final String HAS_VERIFIED_EMAIL = "appboy_key_has_verified_email";
    private static final String HAS_AD_FREE= "appboy_key_has_ad_free";
    /**
     * The TPTN number reads back as null when absent. The change counter is a double kept as raw
     * long bits through saveDoubleValue and getDoubleValue.
     */
    private static final String CURRENT_USER_TPTN_NUMBER = "appboy_key_current_user_tptn_number";
    private static final String CURRENT_USER_TPTN_COUNT = "appboy_key_current_user_tptn_count";
    private static final String IS_APP_TO_APP_BEACON_SENT = "appboy_key_is_app_to_app_beacon_sent";
    private static final String IS_SMS_BEACON_SENT = "appboy_key_is_sms_beacon_sent";
    private static final String IS_MESSAGE_SIGNATURE_ENABLED = "com.gartabex.android.IS_MESSAGE_SIGNATURE_ENABLED";
    private static final String IS_STICKER_PREVIEW_ENABLED = "com.gartabex.android.IS_STICKER_PREVIEW_ENABLED";
    private static final String MESSAGE_SIGNATURE_TEXT_PREF_KEY = "pref_key_message_signature_text";
    private static final String VISITING_CALL_LOG_FIRST_TIME = "com.gartabex.android.VISITING_CALL_LOG_FIRST_TIME";
    private static final String PREVIOUS_VERSION_CODE = "previous_version_code";
    private static final String VISITING_STICKER_STORE_FIRST_TIME = "com.gartabex.android.VISITING_STICKER_STORE_FIRST_TIME";
    private static final String VISITING_STICKER_TRAY_FIRST_TIME = "com.gartabex.android.VISITING_STICKER_TRAY_FIRST_TIME";
    private static final String FIRST_TIME_STICKER_PREVIEW = "com.gartabex.android.FIRST_TIME_STICKER_PREVIEW";
    /**
     * Bound to the main looper at construction. The save helpers post writes here when they are
     * called from another thread, so those writes run in order on the main thread after the caller
     * has returned.
     */
    private final Handler uiHandler;

    private static final String SHOW_NO_BALANCE_ALERT = "com.gartabex.android.SHOW_NO_BALANCE_ALERT";
    private static final String SHOW_MARKETPLACE_BADGE = "com.gartabex.android.SHOW_MARKETPLACE_BADGE";

    private static final String PUSHSPRING_SERVICE_AGREEMENT_ACCEPTANCE = "pushspring_service_agreement_acceptance";

    private static final String RATE_US_SHOWED = "com.gartabex.android.RATE_US_SHOWED";
    private static final String RATE_US_TIMESTAMP = "com.gartabex.android.RATE_US_TIMESTAMP";
    private static final String SUCCESSFUL_CALLS = "com.gartabex.android.SUCCESSFUL_CALLS";
    private static final String SUCCESSFUL_MESSAGES = "com.gartabex.android.SUCCESSFUL_MESSAGES";
    /**
     * Reads back as -1 before any badge count has been saved, so callers can tell "never saved"
     * apart from a saved zero.
     */
    private static final String TAB_BADGE_COUNT = "com.gartabex.android.TAB_BADGE_COUNT";


    private static final String LOGOUT_NOTIFICAITON = "com.gartabex.android.LOGOUT_NOTIFICAITON";
    private static final String FRESH_INSTALL_NOTIFICATION = "com.gartabex.android.FRESH_INSTALL_NOTIFICATION";

    private static final String USER_CALL_CONNECTED_TIME = "com.gartabex.android.USER_CALL_CONNECTED_TIME";
    /**
     * These two keys hold Gson JSON maps from a conversation key to a count, one for accepted and
     * one for declined invite banners. The reset methods move a key into exactly one of them.
     */
    private static final String SETTING_ACCEPT_INVITES_CONVOS = "pref_key_accept_invited_convos";
    private static final String SETTING_DECLINED_INVITES_CONVOS = "pref_key_declined_invited_convos";

    private static final String KEY_LIFE_LINE_FORM_SUBMITTED = "life_line_form_submitted";
    private static final String TOP_UP_STREAK = "top_up_streak";
    private static final String TOP_UP_TIMESTAMP = "top_up_timestamp";

    private static final String IS_EMOJI_REPLACEMENT_ENABLED = "pref_key_is_emoji_replacement_enabled";
    /**
     * Gson JSON maps keyed by group JID: the first maps to lists of number strings, the second to
     * booleans. Both are read, changed and written back as a whole on every update.
     */
    private static final String GROUP_UNSUPPORTED_PSTN_LIST = "pref_key_group_unsupported_pstn_list";
    private static final String ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST = "pref_key_accept_unsuppported_pstn_banner_list";

    /**
     * Shared Gson instance used by the failed-purchase methods. The other JSON methods create a
     * new default Gson per call, which converts these plain types the same way.
     */
    final Gson gson = new Gson();
    /**
     * Used to open preference files, read raw resources and strings, and reach system services;
     * several readers check it for null before use.
     */
    private Context context;
    /**
     * App-wide preferences file that the typed helpers and most settings read and write.
     */
    private SharedPreferences preferences;
    /**
     * Cache of per-persona and per-user preference files, keyed by file name. It is filled lazily
     * and touched only inside the synchronized getPersonaPreferences(String).
     */
    private Map<String, SharedPreferences> preferencesMap;
    /**
     * Listeners told about service ticket changes. Registration skips duplicates, and the list is
     * walked on whatever thread calls setTicket.
     */
    private List<StorageListener> listeners;

    /**
     * Instantiates a new Storage impl.
     *
     * @param context the context
     */
    public StorageImpl(final Context context) {
        final String appPrefs = APP_PREFS;
        this.context = context;
        // MODE_PRIVATE restricts the file to this app's own uid.
        preferences = context.getSharedPreferences(appPrefs, Context.MODE_PRIVATE);
        preferencesMap = new HashMap<>();
        listeners = new ArrayList<>();
        uiHandler = new Handler(Looper.getMainLooper());
        // Must run after preferences and uiHandler are assigned, because it reads the stored
        // signature and, off the main thread, posts its write through uiHandler.
        clearDefaultMessageSignature();
    }

    /**
     * Blanks the stored signature when it equals the app's localized default signature text,
     * ignoring case, so that only a text different from the default is kept. For example, if the
     * resource reads "Sent by me" and the stored text is "SENT BY ME", an empty string is saved.
     */
    private void clearDefaultMessageSignature() {
        String defaultMessageSignatureText = context.getString(R.string.message_signature_default_text);
        // getMessageSignatureText falls back to an empty string when nothing is stored, so
        // equalsIgnoreCase has a non-null receiver.
        if (getMessageSignatureText().equalsIgnoreCase(defaultMessageSignatureText)) {
            saveMessageSignatureText("");
        }
    }

    /**
     * Contact matching state is a flag plus a timestamp in the app-wide file. The flag reads false
     * and the timestamp 0 until first saved, and setting one does not touch the other.
     */
    @Override
    public void setMatchingDone(boolean value) {
        saveBooleanValue(CONTACTS_MATCHING_DONE, value);
    }

    @Override
    public boolean isMatchingDone() {
        return getBooleanValue(CONTACTS_MATCHING_DONE, false);
    }

    @Override
    public void saveLastMatchTimeStamp(long value) {
        saveLongValue(CONTACTS_MATCHING_TIMESTAMP, value);
    }

    @Override
    public long getLastMatchTimeStamp() {
        return getLongValue(CONTACTS_MATCHING_TIMESTAMP, 0);
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The GIF opt-in flag lives in the persona's own file and reads false until saved. It is
     * written with apply() on the calling thread, without the main-looper handoff the typed
     * helpers use.
     */
    @Override
    public void saveHasBeenGifOptIn(final Persona persona, final boolean hasOpt) {
        SharedPreferences preferences = getPersonaPreferences(persona);
        preferences.edit().putBoolean(GIF_HAS_BEEN_OPT_IN, hasOpt).apply();
    }

    @Override
    public boolean hasBeenGifOptIn(Persona persona) {
        SharedPreferences preferences = getPersonaPreferences(persona);
        return preferences.getBoolean(GIF_HAS_BEEN_OPT_IN, false);
    }

    /**
     * Joins the version name with the version code minus its first three digits; for example, name
     * "5.2" and code 12345 give "5.2.45". A code with fewer than three digits makes substring
     * throw StringIndexOutOfBoundsException.
     */
    @Override
    public String getAppPackageVersion() {
        return GeneralUtil.getAppVersionName(context) + "." + String.valueOf(GeneralUtil.getAppVersion(context)).substring(3);
    }

    /**
     * Resolves the persona file on the calling thread, then writes the translations string
     * directly on the main thread or through a post to uiHandler from any other thread.
     * getEntitlementTranslations returns null until a value is saved.
     */
    @Override
    public void saveEntitlementTranslations(final Persona persona, final String stringifiedTranslations) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putString(PERSONA_PRODUCT_TRANSLATIONS, stringifiedTranslations).apply();
                }
            });
        }else {
            personaPreferences.edit().putString(PERSONA_PRODUCT_TRANSLATIONS, stringifiedTranslations).apply();
        }
    }

    @Override
    public String getEntitlementTranslations(final Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getString(PERSONA_PRODUCT_TRANSLATIONS, null);
    }

    /**
     * Sticker details are an opaque string in the app-wide file and read back as null when absent.
     */
    @Override
    public void saveMyStickerDetails(String details) {
        saveStringValue(MY_STICKER_DETAILS, details);
    }

    @Override
    public String getMyStickerDetails() {
        return getStringValue(MY_STICKER_DETAILS);
    }

    /**
     * The invite prompt reads true until saveInvitePrompt(false) is stored, and destroy carries
     * its value across the clear.
     */
    @Override
    public void saveInvitePrompt(boolean invite_prompt) {
        saveBooleanValue(SETTING_INVITE_PROMPT, invite_prompt);
    }

    @Override
    public boolean enabledInvitePrompt() {
        return getBooleanValue(SETTING_INVITE_PROMPT, true);
    }

    @Override
    public void saveRingtone(String ringtone) {
        saveStringValue(SETTING_RINGTONE, ringtone);
    }

    /**
     * Without a stored ringtone, the default is an android.resource URI built from the package
     * name and the id of the raw resource named none. The ringtone_none string is used only if
     * Uri.parse gives null.
     */
    @Override
    public String getRingtone() {
        Uri none = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.none);
        return getStringValue(SETTING_RINGTONE, none != null ? none.toString() : context.getString(R.string.ringtone_none));
    }

    /**
     * Emergency opt-in reads false until it is set.
     */
    @Override
    public boolean hasEmergencyOptIn() {
        return getBooleanValue(SETTING_EMERGENCY_OPT_IN, false);
    }

    @Override
    public void setEmergencyOptIn(boolean emergencyOptIn) {
        saveBooleanValue(SETTING_EMERGENCY_OPT_IN, emergencyOptIn);
    }

    /**
     * Stores a call connect time as a long; getCallConnectedTime returns -1 when none has been
     * saved.
     */
    @Override
    public void saveCallConnectedTime(long connectedTime) {
        saveLongValue(USER_CALL_CONNECTED_TIME, connectedTime);
    }

    @Override
    public long getCallConnectedTime() {
        return getLongValue(USER_CALL_CONNECTED_TIME, -1);
    }

    /**
     * Builds sticker entitlements from the bundled stickers_config raw resource, not from the
     * value saveStickers writes. Lines are joined without separators, which JSON tolerates because
     * line breaks are only whitespace between tokens. Read errors are logged only in debug
     * override mode, and the text read so far is still parsed.
     */
    @Override
    public StickersResponse.StickersEntitlement getCachedStickers() {
        StringBuilder returnString = new StringBuilder();
        if (context != null && context.getResources() != null) {
            BufferedReader input = null;
            try {
                // openRawResource throws Resources.NotFoundException for a missing id, which the
                // second catch handles.
                InputStream stream = context.getResources().openRawResource(R.raw.stickers_config);
                if (stream != null) {
                    input = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = input.readLine()) != null) {
                        returnString.append(line);
                    }
                }
            } catch (IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> " + e.toString());
                }
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so a resource too large to buffer ends the
                // read rather than the process; whatever was appended is still parsed below.
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> " + e.toString());
                }
            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and raw stream it
                // wraps. input stays null when opening failed, so nothing is closed then.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Gson returns null for empty text, so a missing or unreadable resource gives a null
        // result. Malformed JSON also gives null, and its exception is logged here.
        StickersResponse.StickersEntitlement stickersEntitlement = null;
        try {
            stickersEntitlement = new Gson().fromJson(returnString.toString(), StickersResponse.StickersEntitlement.class);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return stickersEntitlement;
    }

    @Override
    public void saveStickers(StickersResponse.StickersEntitlement stickers) {
        // Serializes with a fresh Gson into the app-wide file under the literal key "stickers",
        // which has no constant among the keys above.
        saveStringValue("stickers", new Gson().toJson(stickers));
    }


    /**
     * The user, app-to-app and app-to-group migration flags are independent booleans that read
     * false until saved.
     */
    @Override
    public void saveMigration(boolean isMigrated) {
        saveBooleanValue(IS_USER_MIGRATED, isMigrated);
    }

    @Override
    public void saveAppToAppMigration(boolean hasAppToApp) {
        saveBooleanValue(HAS_APP_TO_APP, hasAppToApp);
    }

    @Override
    public void saveAppToGroupMigration(boolean hasAppToGroup) {
        saveBooleanValue(HAS_APP_TO_GROUP, hasAppToGroup);
    }

    @Override
    public boolean isMigration() {
        return getBooleanValue(IS_USER_MIGRATED, false);
    }

    /**
     * First-visit flags like this one read true until the matching setter stores false, so a fresh
     * install or a cleared file reports a first visit.
     */
    @Override
    public boolean isFirstVisitToCalls() {
        return getBooleanValue(VISITING_CALL_LOG_FIRST_TIME, true);
    }

    /**
     * Not among the values destroy restores, so after destroy isFirstLaunch reads true again.
     */
    @Override
    public boolean isFirstLaunch() {
        return getBooleanValue(APP_FIRST_SESSION, true);
    }

    @Override
    public void saveIsFirstLaunch(boolean isFirstLaunch) {
        saveBooleanValue(APP_FIRST_SESSION, isFirstLaunch);
    }

    /**
     * The ad-supported and emojitone tutorial flags read false until saved, and destroy does not
     * keep them.
     */
    @Override
    public boolean isAdSupportedShown() {
        return getBooleanValue(AD_SUPPORTED_SHOWN, false);
    }

    @Override
    public void saveIsAdSupportedShown(boolean value) {
        saveBooleanValue(AD_SUPPORTED_SHOWN, value);
    }

    @Override
    public boolean isEmojitoneTutorialShown() {
        return getBooleanValue(EMOJITONE_TUTORIAL_SHOWN, false);
    }

    @Override
    public void saveIsEmojitonTutorialdShown(boolean value) {
        saveBooleanValue(EMOJITONE_TUTORIAL_SHOWN, value);
    }

    /**
     * Compares the installed version code with the one last stored by saveAppVersion(). When none
     * is stored, the current code is used as the default, so a first run is not an upgrade. For
     * example, stored 40 and current 41 give true, equal codes give false, and a current code of
     * Integer.MIN_VALUE never counts as an upgrade.
     */
    @Override
    public boolean isUpgrade() {
        int currentAppVersion = GeneralUtil.getAppVersion(context);
        int previousAppVersion = getIntegerValue(APP_VERSION, GeneralUtil.getAppVersion(context));
        return currentAppVersion != Integer.MIN_VALUE && currentAppVersion > previousAppVersion;
    }

    /**
     * Stores under APP_VERSION, the key isUpgrade reads. saveAppVersion(int) below uses a
     * different key, SETTING_APP_VERSION, which getAppVersion() reads.
     */
    @Override
    public void saveAppVersion() {
        saveIntegerValue(APP_VERSION, GeneralUtil.getAppVersion(context));
    }

    @Override
    public void setFirstVisitToCalls(boolean value) {
        saveBooleanValue(VISITING_CALL_LOG_FIRST_TIME, value);
    }

    @Override
    public boolean isAppToAppMigration() {
        return getBooleanValue(HAS_APP_TO_APP, false);
    }

    @Override
    public boolean isAppToGroupMigration() {
        return getBooleanValue(HAS_APP_TO_GROUP, false);
    }

    /**
     * Records wall-clock milliseconds from System.currentTimeMillis; getRateUsTimeStamp gives -1
     * when no time has been recorded.
     */
    @Override
    public void saveRateUsTimeStamp() {
        saveLongValue(RATE_US_TIMESTAMP, System.currentTimeMillis());
    }

    @Override
    public long getRateUsTimeStamp() {
        return  getLongValue(RATE_US_TIMESTAMP, -1);
    }

    /**
     * The stickers timestamp reads 0 until it is saved.
     */
    @Override
    public long getLasStickersTimeStamp() {
        return getLongValue(STICKERS_TIMESTAMP, 0);
    }

    @Override
    public void saveLastStickersTimeStamp(long stickersTimeStamp) {
        saveLongValue(STICKERS_TIMESTAMP, stickersTimeStamp);
    }

    /**
     * The heads-up, emoji tones and lock-screen bypass flags all read true until a false value is
     * saved. Of these three, only the heads-up flag is restored by destroy.
     */
    @Override
    public boolean isHeadsUpEnabled() {
        return getBooleanValue(HEADS_UP_ENABLED, true);
    }

    @Override
    public void setHeadsUpEnabled(boolean enabled) {
        saveBooleanValue(HEADS_UP_ENABLED, enabled);
    }

    @Override
    public boolean isEmojiTonesVisible() {
        return getBooleanValue(EMOJI_TONES_VISIBLE, true);
    }

    @Override
    public void setEmojiTonesVisible(boolean emojiTonesVisible) {
        saveBooleanValue(EMOJI_TONES_VISIBLE, emojiTonesVisible);
    }

    @Override
    public boolean isBypassLock() {
        return getBooleanValue(BYPASS_LOCK_SCREEN, true);
    }

    @Override
    public void setBypassLock(boolean bypassLock) {
        saveBooleanValue(BYPASS_LOCK_SCREEN, bypassLock);
    }

    /**
     * The make-it-free opt-in and the seen-no-balance flag read false until saved.
     */
    @Override
    public boolean hasUserOptInMakeItFree() {
        return getBooleanValue(HAS_OPT_IN_MAKE_IT_FREE, false);
    }

    @Override
    public void setUserOptedIn(boolean userHasOptedInMakeItFree) {
        saveBooleanValue(HAS_OPT_IN_MAKE_IT_FREE, userHasOptedInMakeItFree);
    }

    @Override
    public boolean hasUserSeenNoBalanceInfo() {
        return getBooleanValue(HAS_SEEN_NO_BALANCE_INFORMATION_ONCE, false);
    }

    @Override
    public void setUserSeenNoBalanceInfo(boolean userSawNoBalanceInformationOnce) {
        saveBooleanValue(HAS_SEEN_NO_BALANCE_INFORMATION_ONCE, userSawNoBalanceInformationOnce);
    }

    /**
     * Frequent-contacted reads true until it is disabled.
     */
    @Override
    public void enableFrequentContacted(boolean frequentContacted) {
        saveBooleanValue(FREQUENT_CONTACTED, frequentContacted);
    }

    @Override
    public boolean isEnabledFrequentContacted() {
        return getBooleanValue(FREQUENT_CONTACTED, true);
    }

    /**
     * Takes a raw int that getSimStatus later uses as a MvnoService.CodeStatus ordinal, so callers
     * must pass a valid ordinal.
     */
    @Override
    public void saveSimStatus(int simStatus) {
        saveIntegerValue(MVNO_SIM_STATUS, simStatus);
    }

    /**
     * Integer.MIN_VALUE marks "nothing stored" and maps to UNKNOWN. Any other value indexes
     * CodeStatus.values(), so a value outside 0 to values().length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public MvnoService.CodeStatus getSimStatus() {
        int ordinal = getIntegerValue(MVNO_SIM_STATUS, Integer.MIN_VALUE);
        if (ordinal == Integer.MIN_VALUE) {
            return MvnoService.CodeStatus.UNKNOWN;
        } else {
            return MvnoService.CodeStatus.values()[ordinal];
        }
    }

    /**
     * The SIM status timestamp reads -1 until saved.
     */
    @Override
    public void saveSimStatusTimeStamp(long simStatusTimeStamp) {
        saveLongValue(MVNO_SIM_STATUS_TIMESTAMP, simStatusTimeStamp);
    }

    @Override
    public long getSimStatusTimeStamp() {
        return getLongValue(MVNO_SIM_STATUS_TIMESTAMP, -1);
    }

    /**
     * The data balance reads 0 until saved.
     */
    @Override
    public void saveDataBalance(int dataBalance) {
        saveIntegerValue(MVNO_DATA_BALANCE, dataBalance);
    }

    @Override
    public void saveTimeStampDataBalance(long timeStamp) {
        saveLongValue(MVNO_DATA_BALANCE_TIMESTAMP, timeStamp);
    }

    @Override
    public int getDataBalance() {
        return getIntegerValue(MVNO_DATA_BALANCE, 0);
    }

    /**
     * When no balance timestamp is stored, the current time from TimeTrackingUtil is returned, so
     * a balance that was never fetched looks freshly stamped to callers comparing ages.
     */
    @Override
    public long getTimeStampDataBalance() {
        return getLongValue(MVNO_DATA_BALANCE_TIMESTAMP, TimeTrackingUtil.getCurrentTime());
    }

    /**
     * The SIM status serial reads as an empty string when absent.
     */
    @Override
    public void saveSimStatusSerialNumber(String simSerialNumber) {
        saveStringValue(MVNO_SIM_STATUS_SIM_SERIAL, simSerialNumber);
    }

    @Override
    public String getSimSatusSerialNumber() {
        return getStringValue(MVNO_SIM_STATUS_SIM_SERIAL, "");
    }

    /**
     * The products-loaded timestamp reads 0 until saved.
     */
    @Override
    public void saveProductsLoadedTimeStamp(long productsLoadedTimeStamp) {
        saveLongValue(PRODUCTS_LOADED_TIMESTAMP, productsLoadedTimeStamp);
    }

    @Override
    public long getProductLoadedTimestamp() {
        return getLongValue(PRODUCTS_LOADED_TIMESTAMP, 0);
    }

    /**
     * The emojitone ETag reads as an empty string and the raw emojitone data as null when absent;
     * the emojitone timestamp below reads 0.
     */
    @Override
    public String getEmojitonesTag() {
        return getStringValue(EMOJITONES_ETAG, "");
    }

    @Override
    public void saveEmojitonesTag(String emojiTone) {
        saveStringValue(EMOJITONES_ETAG, emojiTone);
    }

    @Override
    public void saveRawEmojitones(String emojitones) {
        saveStringValue(EMOJITONES_RAW_DATA, emojitones);
    }

    @Override
    public String getRawEmojitones() {
        return getStringValue(EMOJITONES_RAW_DATA, null);
    }

    @Override
    public void saveEmojitonesTimestamp(long timestamp) {
        saveLongValue(EMOJITONES_TIMESTAMP, timestamp);
    }

    @Override
    public long getEmojitonesTimeStamp() {
        return getLongValue(EMOJITONES_TIMESTAMP, 0);
    }

    @Override
    public void saveMerchantTabBadge(int badgeNumber) {
        saveIntegerValue(TAB_BADGE_COUNT, badgeNumber);
    }

    @Override
    public int getMerchantTabBadge() {
        return getIntegerValue(TAB_BADGE_COUNT, -1);
    }

    @Override
    public String getCurrentUserTptnNumber() {
        return getStringValue(CURRENT_USER_TPTN_NUMBER);
    }

    /**
     * Decodes the stored long bits as a double. The default is the bit pattern of -1.0, so an
     * unset counter reads -1.0, while after saveUserTptnChangeCounter(3.0) it reads 3.0.
     */
    @Override
    public double getCurrentTptnChangeCounter() {
        return getDoubleValue(CURRENT_USER_TPTN_COUNT, Double.doubleToLongBits(-1));
    }

    @Override
    public void saveUserTptnNumber(String tptnNumber) {
        saveStringValue(CURRENT_USER_TPTN_NUMBER, tptnNumber);
    }

    @Override
    public void saveUserTptnChangeCounter(double tptnChangeCounter) {
        saveDoubleValue(CURRENT_USER_TPTN_COUNT, tptnChangeCounter);
    }

    /**
     * The flags for forcing an empty or invalid push token, and the force-banners flag, read false
     * until enabled.
     */
    @Override
    public void enableForceEmptyPushToken(boolean value) {
        saveBooleanValue(SETTING_FORCE_EMPTY_PUSH_TOKEN, value);
    }

    @Override
    public void enableForceInvalidPushToken(boolean value) {
        saveBooleanValue(SETTING_FORCE_INVALID_PUSH_TOKEN, value);
    }

    @Override
    public boolean isForceEmptyPushToken() {
        return getBooleanValue(SETTING_FORCE_EMPTY_PUSH_TOKEN, false);
    }

    @Override
    public boolean isForceInvalidPushToken() {
        return getBooleanValue(SETTING_FORCE_INVALID_PUSH_TOKEN, false);
    }

    @Override
    public boolean isForceBannersEnabled() {
        return getBooleanValue(SETTING_FORCE_BANNERS, false);
    }

    @Override
    public void setForceBannersEnabled(boolean value) {
        saveBooleanValue(SETTING_FORCE_BANNERS, value);
    }

    /**
     * The fresh-install notification flag survives destroy; the logout notification flag does not.
     */
    @Override
    public void setFrehInstallNotificationShowed(boolean value) {
        saveBooleanValue(FRESH_INSTALL_NOTIFICATION, value);
    }

    @Override
    public boolean isFreshInstallNotificationShowed() {
        return getBooleanValue(FRESH_INSTALL_NOTIFICATION, false);
    }

    @Override
    public void setLogoutNotificationShowed(boolean value) {
        saveBooleanValue(LOGOUT_NOTIFICAITON, value);
    }

    @Override
    public boolean isLogoutNotificationShowed() {
        return getBooleanValue(LOGOUT_NOTIFICAITON, false);
    }

    /**
     * Wefi reads true until it is disabled.
     */
    @Override
    public void setWefiEnabled(boolean wefiEnabled) {
        saveBooleanValue(SETTING_WEFI_ENABLED, wefiEnabled);
    }

    @Override
    public boolean isWefiEnabled() {
        return getBooleanValue(SETTING_WEFI_ENABLED, true);
    }

    /**
     * Builds emoji replacement rules from the replace_emojis raw resource, read the same way as
     * the stickers resource. The JSON must be an object whose first value is itself an object of
     * string keys to string arrays, and that inner object is copied into the returned map. When
     * parsing fails or the top level is not an object, an empty map is returned.
     */
    @Override
    public HashMap<String, ArrayList<String>> getEmojiRules() {
        StringBuilder returnString = new StringBuilder();
        if (context != null && context.getResources() != null) {
            BufferedReader input = null;
            try {
                InputStream stream = context.getResources().openRawResource(R.raw.replace_emojis);
                if (stream != null) {
                    input = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = input.readLine()) != null) {
                        returnString.append(line);
                    }
                }
            } catch (IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> " + e.toString());
                }
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> " + e.toString());
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Object bufferedRules = null;
        HashMap<String, ArrayList<String>> emojisRules = new HashMap<>();
        try {
            // Parsing into Object makes Gson produce LinkedTreeMap for objects and ArrayList for
            // arrays, which the instanceof check below depends on.
            bufferedRules = new Gson().fromJson(returnString.toString(), Object.class);
            Logger.debug(TAG, "emojisRules " + bufferedRules);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if(bufferedRules instanceof LinkedTreeMap){
            // Uses only the value of the first top-level entry; for example,
            // {"rules":{"a":["1","2"],"b":["3"]}} yields the inner object with keys a and b. An
            // empty top-level object would make next() throw NoSuchElementException, so the
            // resource must hold at least one entry.
            LinkedTreeMap<String , ArrayList<String>> rules = (LinkedTreeMap<String, ArrayList<String>>)((LinkedTreeMap) bufferedRules).values().iterator().next();
            Logger.debug(TAG,"Actual Map #1"+rules.keySet());
            Logger.debug(TAG,"Actual Map #2"+rules.values());

            // Pairs each key with the value at the same position, relying on LinkedTreeMap's
            // keySet and values iterating in the same insertion order. For example, keys [a, b]
            // and values [[1,2],[3]] give a=[1,2] and b=[3].
            int i = 0;
            List<ArrayList<String>> listString = new ArrayList<>(rules.values());
            for (String key : rules.keySet()) {
                emojisRules.put(key, listString.get(i));
                 i++;
            }

            Logger.debug(TAG, "final hash map "+emojisRules );
        }



        return emojisRules;


    }

    /**
     * The top-up visit timestamp and the streak both read 0 until saved, and the two are
     * independent entries.
     */
    @Override
    public long getTopUpLastVisit() {
        return getLongValue(TOP_UP_TIMESTAMP, 0L);
    }

    @Override
    public void saveTopUpLastVisit(long timeStamp) {
        saveLongValue(TOP_UP_TIMESTAMP, timeStamp);
    }

    @Override
    public int getStreakCount(){
        return getIntegerValue(TOP_UP_STREAK,0);
    }

    @Override
    public void saveStreak(int value) {
        saveIntegerValue(TOP_UP_STREAK,value);
    }

    /**
     * contains uses equals, so a listener already present is not added again and is notified once
     * per ticket change.
     */
    @Override
    public void registerStorageListener(StorageListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    @Override
    public void unregisterStorageListener(StorageListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Off the main thread, the key and value are captured and the write is posted to uiHandler, so
     * getStringValue on the calling thread can still see the old value until that post runs. On
     * the main thread the write lands in memory at once and apply() persists it to disk in the
     * background. A null value removes the key, as SharedPreferences.Editor.putString specifies.
     */
    @Override
    public synchronized void saveStringValue(final String key, final String value) {
        // A thread without a looper has myLooper() null, which also differs from the main looper,
        // so it takes the posting path too.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final String finalKey = key;
            final String finalValue = value;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putString(finalKey, finalValue).apply();
                }
            });
        }else {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Override
    public String getStringValue(String key) {
        // Returns null when the key is absent; the two-argument overload lets callers choose the
        // fallback.
        return preferences.getString(key, null);
    }

    @Override
    public String getStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Reading a key that holds a non-int value throws ClassCastException, so each key must keep
     * one type across all its writers.
     */
    @Override
    public int getIntegerValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Same main-thread handoff as saveStringValue, for int values.
     */
    @Override
    public synchronized void saveIntegerValue(final String key, final int value) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            final String finalKey = key;
            final int finalInt = value;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putInt(finalKey, finalInt).apply();
                }
            });
        } else{
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Same main-thread handoff as saveStringValue, for boolean values.
     */
    @Override
    public void saveBooleanValue(final String key, final boolean value) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final String finalKey = key;
            final boolean finalValue = value;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putBoolean(finalKey, finalValue).apply();
                }
            });
        } else {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public long getLongValue(final String key, final long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Same main-thread handoff as saveStringValue, for long values.
     */
    @Override
    public void saveLongValue(final String key, final long value) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final String finalKey = key;
            final long finalValue = value;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putLong(finalKey, finalValue).apply();
                }
            });
        } else {
            preferences.edit().putLong(key, value).apply();
        }
    }

    /**
     * SharedPreferences has no double type, so doubles are stored as the long bits from
     * Double.doubleToLongBits and decoded here. The default must be given in that same bit form,
     * as getCurrentTptnChangeCounter does.
     */
    @Override
    public double getDoubleValue(final String key, final long defaultValue) {
        return Double.longBitsToDouble(preferences.getLong(key,  defaultValue));
    }

    /**
     * Encodes the double to its long bit pattern before writing, directly on the main thread or
     * through uiHandler otherwise. For example, 1.5 is stored as Double.doubleToLongBits(1.5) and
     * reads back exactly as 1.5.
     */
    @Override
    public void saveDoubleValue(final String key, final double value) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            final String finalKey = key;
            final double finalValue = value;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    preferences.edit().putLong(finalKey, Double.doubleToLongBits(finalValue)).apply();
                }
            });
        } else {
            preferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
        }
    }

    /**
     * Per-persona message-history query time, written with the same main-thread handoff as the
     * typed helpers; getLastHistoryQueryTimestamp returns -1 for a persona that has none.
     */
    @Override
    public void saveLastHistoryQueryTimestamp(final Persona persona, final long timestamp) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.getMainLooper() != Looper.myLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, timestamp).apply();
                }
            });
        }else {
            personaPreferences.edit().putLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, timestamp).apply();
        }
    }

    @Override
    public long getLastHistoryQueryTimestamp(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, -1);
    }

    /**
     * Call-log counterpart of the history timestamp. It is kept under its own key in the same
     * persona file and also reads -1 when absent.
     */
    @Override
    public void saveLastCallLogQueryTimestamp(final Persona persona, final long timestamp) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, timestamp).apply();
                }
            });
        }else {
            personaPreferences.edit().putLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, timestamp).apply();
        }
    }

    @Override
    public long getLastCallLogQueryTimestamp(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, -1);
    }


    /**
     * Names the persona's file by the JID that JidUtil.getJid takes from the persona's contact
     * method. The persona must be non-null, since its contact method is read directly.
     */
    private SharedPreferences getPersonaPreferences(Persona persona) {
        String identifier = JidUtil.getJid(persona.getJidContactMethod());
        return getPersonaPreferences(identifier);
    }

    /**
     * Uses the user id as the file name through the same cache, so user files and persona files
     * share one naming space.
     */
    private SharedPreferences getUserPreferences(User user) {
        String identifier = user.getUserId();
        return getPersonaPreferences(identifier);
    }

    /**
     * Looks the file up in preferencesMap and, on the first request for an identifier, opens it
     * with Context.getSharedPreferences and caches it for later calls. synchronized keeps
     * concurrent first requests from corrupting the HashMap. The identifier becomes a file name,
     * so distinct strings give distinct files.
     */
    private synchronized SharedPreferences getPersonaPreferences(String identifier) {
        SharedPreferences personaPreferences = this.preferencesMap.get(identifier);
        if (personaPreferences == null) {
            personaPreferences = this.context.getSharedPreferences(identifier, Context.MODE_PRIVATE);
            this.preferencesMap.put(identifier, personaPreferences);
        }
        return personaPreferences;
    }

    /**
     * Reads false until the persona has been marked as asked.
     */
    @Override
    public boolean hasBeenAskedToFindFriends(Persona persona) {
        SharedPreferences pref = getPersonaPreferences(persona);
        return pref.getBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, false);
    }

    /**
     * Writes to the persona's file, directly on the main thread or posted to uiHandler from other
     * threads.
     */
    @Override
    public void setHasBeenAskedToFindFriends(Persona persona, final boolean finalBoolean) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.getMainLooper() != Looper.myLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, finalBoolean).apply();
                }
            });
        }else {
            personaPreferences.edit().putBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, finalBoolean).apply();
        }
    }

    /**
     * Stores the ticket-granting ticket in the persona's file with the main-thread handoff;
     * getTicketGrantingTicket reads it back.
     */
    @Override
    public void setTicketGrantingTicket(Persona persona, final String finalString) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.getMainLooper() != Looper.myLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putString(TICKET_GRANTING, finalString).apply();
                }
            });
        }else {
            personaPreferences.edit().putString(TICKET_GRANTING, finalString).apply();
        }
    }

    /**
     * Uses the argument directly as the file name. Callers must pass the same JID string that
     * JidUtil.getJid produced when the ticket was saved; otherwise the lookup opens a different,
     * empty file and returns null.
     */
    @Override
    public String getTicketGrantingTicket(String jidContactMethod) {
        SharedPreferences personaPreferences = getPersonaPreferences(jidContactMethod);
        return personaPreferences.getString(TICKET_GRANTING, null);
    }

    /**
     * Writes the service ticket with apply() on the calling thread, without the main-thread
     * handoff, and only then notifies listeners. A listener that reads the persona file therefore
     * sees the new value already in memory.
     */
    @Override
    public void setTicket(Persona persona, String ticket) {
        Logger.debug(TAG, "saving ticket");
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        personaPreferences.edit().putString(TICKET_SERVICE, ticket).apply();
        reportTicketUpdater(ticket);
    }

    /**
     * Calls listeners in registration order on the caller's thread. A listener must not register
     * or unregister from inside its callback, because the for-each loop over the ArrayList would
     * then throw ConcurrentModificationException.
     */
    private void reportTicketUpdater(String ticket) {
        for(StorageListener listener: listeners) {
            listener.onServiceTicketChanged(ticket);
        }
    }

    /**
     * Same identifier rule as getTicketGrantingTicket; returns null when no ticket is stored.
     */
    @Override
    public String getTicket(String jidContactMethod) {
        SharedPreferences personaPreferences = getPersonaPreferences(jidContactMethod);
        return personaPreferences.getString(TICKET_SERVICE, null);
    }

    /**
     * Returns null until a persona has been saved as last logged in.
     */
    @Override
    public String getLastLoggedInPersonaIdentifier() {
        return this.preferences.getString(LAST_LOGGED_IN_PERSONA_IDENTIFIER, null);
    }

    /**
     * Stores the persona's JID in the app-wide file with apply() on the calling thread; destroy
     * clears it.
     */
    @Override
    public void saveLastLoggedInPersonaIdentifier(Persona persona) {
        this.preferences.edit().putString(LAST_LOGGED_IN_PERSONA_IDENTIFIER, JidUtil.getJid(persona.getJidContactMethod())).apply();
    }

    @Override
    public String getDeviceModel() {
        // TextUtils.isEmpty covers both null and empty model strings, so the result is never
        // empty.
        final String model = android.os.Build.MODEL;
        return TextUtils.isEmpty(model) ? "UNKNOWN MODEL" : model;
    }

    /**
     * The FCM token reads null until saved and is not kept by destroy.
     */
    @Override
    public void saveFcmPushToken(String pushToken) {
        saveStringValue(SETTING_FCM_TOKEN, pushToken);
    }

    @Override
    public String getFcmPushToken() {
        return getStringValue(SETTING_FCM_TOKEN);
    }

    @Override
    public void saveAppVersion(int appVersion) {
        saveIntegerValue(SETTING_APP_VERSION, appVersion);
    }

    /**
     * Returns Integer.MIN_VALUE when no version has been stored with saveAppVersion(int).
     */
    @Override
    public int getAppVersion() {
        return getIntegerValue(SETTING_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Reads the persona's device id and, when it is empty, creates one and stores it in the
     * persona file, so later calls for the same persona return the same string. The write uses
     * apply() on the calling thread.
     */
    @Override
    public String getDeviceId(final Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        String result = personaPreferences.getString(PERSONA_DEVICE_ID, "");
        if (TextUtils.isEmpty(result)) {
            result = this.createNewDeviceId();
            personaPreferences.edit().putString(PERSONA_DEVICE_ID, result).apply();
        }
        return result;
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID and falls back to a random UUID when that is null or
     * empty, so the result is never empty.
     */
    private String createNewDeviceId() {
        String deviceId = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(deviceId)) {
            return UUID.randomUUID().toString();
        } else {
            return deviceId;
        }
    }

    /**
     * The default 0 selects the first Environments constant; a stored ordinal beyond the enum's
     * range throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public UrlHelper.Environments getEnvironment() {
        int environmentIndex = this.preferences.getInt(SETTING_ENVIRONMENT, 0);
        return UrlHelper.Environments.values()[environmentIndex];
    }

    /**
     * Entitlement checks and the single-ticket check read true until disabled, and neither
     * survives destroy.
     */
    @Override
    public boolean areEntitlementChecksEnabled() {
        return preferences.getBoolean(SETTING_ENTITLEMENT_CHECK, true);
    }

    /**
     * Picks the logged-in user's country, then the SIM country, then "US", and converts the choice
     * with CountryCode.valueOf. A code that is not a constant name is logged and replaced by US.
     * For example, with no logged-in user and SIM ISO "gb", the result is GB, because
     * getCountryCodeFromSim uppercases it.
     */
    @Override
    public CountryCode getCountryCode(UserService userService) {
        String countryCode = "US";
        // userService may be null; short-circuit evaluation checks it before isLoggedIn and the
        // user's country are read.
        if(userService != null && userService.isLoggedIn() && !Util.isEmpty(userService.getLoggedInUser().getCountry())){
            countryCode = userService.getLoggedInUser().getCountry();
        } else if(!Util.isEmpty(getCountryCodeFromSim())){
            countryCode = getCountryCodeFromSim();
        }

        CountryCode result = null;
        try {
            result = CountryCode.valueOf(countryCode);
        } catch (Exception e) {
            Logger.error(TAG, e);
            result = CountryCode.valueOf("US");
        }
        return result;
    }

    /**
     * The IMSI and SIM serial read as empty strings when absent.
     */
    @Override
    public String getIMSI() {
        return preferences.getString(SETTING_IMSI, "");
    }

    @Override
    public String getSimSerial() {
        return preferences.getString(SETTING_SIM_SERIAL, "");
    }

    @Override
    public boolean isSingleTicketCheck() {
        return this.preferences.getBoolean(SETTING_SINGLE_TICKET_CHECK, true);
    }

    /**
     * The theme and FAB color default to values from string resources when nothing is stored.
     */
    @Override
    public String getCurrentTheme() {
        return this.preferences.getString(SETTING_THEME, context.getResources().getString(R.string.default_theme));
    }

    @Override
    public String getCurrentFABColor(){
        return this.preferences.getString(SETTING_FAB_COLOR, context.getResources().getString(R.string.fab_color_key_magenta));
    }

    /**
     * Checks the code against CountryCode before storing it and stores "US" instead when it is not
     * a constant name; for example, "DE" is stored as is, while "XX" is stored as US. The argument
     * must be non-null, because valueOf throws NullPointerException for null and this catch
     * handles only IllegalArgumentException.
     */
    @Override
    public void saveCountryCode(String countryCode) {
        try {
            CountryCode.valueOf(countryCode);
            saveStringValue(SETTING_COUNTRY_CODE, countryCode);
        }catch (IllegalArgumentException ex){
            Logger.error(TAG +" -> " +"error parsing the country code ",ex);
            saveStringValue(SETTING_COUNTRY_CODE, CountryCode.US.toString());
        }
    }

    @Override
    public void saveIMSI(String imsi) {
        saveStringValue(SETTING_IMSI, imsi);
    }

    @Override
    public void saveSimSerial(String simSerial) {
        saveStringValue(SETTING_SIM_SERIAL, simSerial);
    }

    @Override
    public void saveCurrentTheme(String themeName) {
        saveStringValue(SETTING_THEME, themeName);
    }

    @Override
    public void saveNewFABColor(String fabColor) {
        saveStringValue(SETTING_FAB_COLOR, fabColor);
    }

    @Override
    public void saveAddressBookCountryCode(String countryCode) {
        saveStringValue(SETTING_ADDRESS_BOOK_COUNTRY_CODE, countryCode);
    }

    /**
     * Without a stored value, the device locale's country is used, or "US" when context is null;
     * for example, a de_DE locale gives "DE". The value survives destroy.
     */
    @Override
    public String getAddressBookCountryCode() {
        if(context == null) {
            return preferences.getString(SETTING_ADDRESS_BOOK_COUNTRY_CODE, "US");
        }
        return preferences.getString(SETTING_ADDRESS_BOOK_COUNTRY_CODE, context.getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Copies the map into a JSON object and writes its text with apply() on the calling thread. A
     * JSONException stops the copy, and the entries already added are still stored.
     */
    @Override
    public void savePushNotificationsMapping(HashMap<String, Integer> notificationsQueue) {
        JSONObject mappings = new JSONObject();
        try {
            for (Map.Entry<String, Integer> entry : notificationsQueue.entrySet()) {
                mappings.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "savePushNotificationsMapping() -> " + mappings.toString());
        preferences.edit().putString(NOTIFICATIONS_QUEUE, mappings.toString()).apply();
    }

    /**
     * Rebuilds the map from the stored JSON text. An empty or missing value gives an empty map,
     * and a JSONException keeps the entries read before it. For example, {"a":3,"b":7} gives a=3
     * and b=7.
     */
    @Override
    public HashMap<String, Integer> getPushNotificationsMapping() {
        String str = getStringValue(NOTIFICATIONS_QUEUE);
        HashMap<String, Integer> notificationsQueue = new HashMap<>();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    int value = jsonObject.getInt(key);
                    notificationsQueue.put(key, value);
                }
            } catch (JSONException e) {
                Logger.error(TAG, e);
            }
        }
        Logger.debug(TAG, "getPushNotificationsMapping() -> mapping size: " + notificationsQueue.size());
        return notificationsQueue;
    }

    /**
     * Returns an empty string when no text tone is stored.
     */
    @Override
    public String getTextToneUri() {
        String tone = "android.resource://" + this.context.getApplicationContext().getPackageName() + "/" + R.raw.textmsgtone;
        return preferences.getString(SETTING_TEXT_TONE, "");
    }

    /**
     * Among the notification settings, vibrate, notifications and quick reply default to true and
     * wake screen defaults to false. All of them except quick reply survive destroy.
     */
    @Override
    public boolean enableVibrateOnNewMessage() {
        return preferences.getBoolean(SETTING_ENABLE_VIBRATE, true);
    }

    @Override
    public boolean enableWakeScreen() {
        return preferences.getBoolean(SETTING_ENABLE_WAKE_SCREEN, false);
    }

    @Override
    public boolean enableNotifications() {
        return preferences.getBoolean(SETTING_ENABLE_NOTIFICATIONS, true);
    }

    @Override
    public boolean enableQuickReply() {
        return preferences.getBoolean(SETTING_ENABLE_QUICK_REPLY, true);
    }

    /**
     * These setters call apply() directly on the calling thread instead of going through the typed
     * helpers, so they write at once from any thread.
     */
    @Override
    public void saveTextToneUri(String textTone) {
        preferences.edit().putString(SETTING_TEXT_TONE, textTone).apply();
    }

    @Override
    public void saveEnableVibrateOnNewMessage(boolean enableVibrate) {
        preferences.edit().putBoolean(SETTING_ENABLE_VIBRATE, enableVibrate).apply();
    }

    @Override
    public void saveEnableWakeScreen(boolean enableWakeScreen) {
        preferences.edit().putBoolean(SETTING_ENABLE_WAKE_SCREEN, enableWakeScreen).apply();
    }

    @Override
    public void saveEnableNotifications(boolean enableNotifications) {
        preferences.edit().putBoolean(SETTING_ENABLE_NOTIFICATIONS, enableNotifications).apply();
    }

    @Override
    public void saveEnableQuickReply(boolean enableQuickReply) {
        preferences.edit().putBoolean(SETTING_ENABLE_QUICK_REPLY, enableQuickReply).apply();
    }

    /**
     * Stores the ordinal; see getEnvironment for how it is read back.
     */
    @Override
    public void saveEnvironment(UrlHelper.Environments environment) {
        preferences.edit().putInt(SETTING_ENVIRONMENT, environment.ordinal()).apply();
    }

    @Override
    public void saveEntitlementCheck(boolean entitlementCheck) {
        preferences.edit().putBoolean(SETTING_ENTITLEMENT_CHECK, entitlementCheck).apply();
    }

    /**
     * The messages query flag is written with apply() on the calling thread, while the call-log
     * flag below uses the main-thread handoff. Both sit in the persona file and read false until
     * saved.
     */
    @Override
    public void saveNetworkQueryForMessagesMade(final Persona persona, final boolean recordedNetworkQueryMade) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        personaPreferences.edit().putBoolean(HAS_QUERIED_HISTORY_FROM_NETWORK, recordedNetworkQueryMade).apply();
    }

    @Override
    public void saveNetworkQueryForCallLogsMade(final Persona persona, final boolean recordedNetworkQueryMadeForCalls) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.getMainLooper() != Looper.myLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, recordedNetworkQueryMadeForCalls).apply();
                }
            });
        } else {
            personaPreferences.edit().putBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, recordedNetworkQueryMadeForCalls).apply();
        }
    }

    @Override
    public boolean hasNetworkQueryForMessagesBeenMade(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getBoolean(HAS_QUERIED_HISTORY_FROM_NETWORK, false);
    }

    @Override
    public boolean hasNetworkQueryForCallsLogsBeenMade(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, false);
    }

    /**
     * The has-messages and has-call-logs flags in the persona file use the main-thread handoff and
     * read false until saved.
     */
    @Override
    public void saveHasMessages(final Persona persona, final boolean hasMessages) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putBoolean(HAS_MESSAGES, hasMessages).apply();
                }
            });
        } else {
            personaPreferences.edit().putBoolean(HAS_MESSAGES, hasMessages).apply();
        }
    }

    @Override
    public void saveHasCallLogs(final Persona persona, final boolean hasCallLogs) {
        final SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    personaPreferences.edit().putBoolean(HAS_CALL_LOGS, hasCallLogs).apply();
                }
            });
        } else {
            personaPreferences.edit().putBoolean(HAS_CALL_LOGS, hasCallLogs).apply();
        }
    }

    @Override
    public boolean hasMessages(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getBoolean(HAS_MESSAGES, false);
    }

    @Override
    public boolean hasCallLogs(Persona persona) {
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        return personaPreferences.getBoolean(HAS_CALL_LOGS, false);
    }

    /**
     * Serializes the order map to JSON on the calling thread, so later changes to the map do not
     * affect what is written. The text is then stored in the user's file with the main-thread
     * handoff.
     */
    @Override
    public void saveFailedBillingInformationForUser(final User user, Map<String, Order> orders) {
        final String json = gson.toJson(orders);
        final SharedPreferences userPreferences = getUserPreferences(user);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    userPreferences.edit().putString(FAILED_PURCHASES, json).apply();
                }
            });
        } else {
            userPreferences.edit().putString(FAILED_PURCHASES, json).apply();
        }
    }

    /**
     * Parses the stored JSON with the caller's Type, which must describe a Map of String to Order.
     * Gson returns null for the empty default, and that null is replaced by an empty HashMap.
     */
    @Override
    public Map<String, Order> getSavedFailedPurchaseInformation(User user, Type type) {
        SharedPreferences userPreferences = getUserPreferences(user);
        String json = userPreferences.getString(FAILED_PURCHASES, "");
        Map<String, Order> orders = gson.fromJson(json, type);
        if(orders == null) {
            orders = new HashMap<>();
        }
        return orders;
    }

    /**
     * Works like saveFailedBillingInformationForUser, but under the registrations key.
     */
    @Override
    public void saveFailedPurchaseRegistrationsForUser(final User user, Map<String, Order> orders) {
        final String json = gson.toJson(orders);
        final SharedPreferences userPreferences = getUserPreferences(user);
        if(Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    userPreferences.edit().putString(FAILED_PURCHASE_REGISTRATIONS, json).apply();
                }
            });
        } else {
            userPreferences.edit().putString(FAILED_PURCHASE_REGISTRATIONS, json).apply();
        }
    }

    /**
     * The Type must make Gson build a ConcurrentHashMap, because the result is assigned to one. A
     * missing value makes Gson return null, which becomes an empty ConcurrentHashMap.
     */
    @Override
    public ConcurrentHashMap<String, Order> getSavedFailedPurchaseRegistrations(User user, Type type) {
        SharedPreferences userPreferences = getUserPreferences(user);
        String json = userPreferences.getString(FAILED_PURCHASE_REGISTRATIONS, "");
        ConcurrentHashMap<String, Order> orders = gson.fromJson(json, type);
        if(orders == null) {
            orders = new ConcurrentHashMap<>();
        }
        return orders;
    }

    /**
     * Decodes the persona's stored JSON array; for TypeToken<List<String>> Gson builds an
     * ArrayList, which the cast relies on. An empty stored string gives a new empty list.
     */
    @Override
    public ArrayList<String> getGifSearchHistory(Persona persona) {
        SharedPreferences pref = getPersonaPreferences(persona);
        String list = pref.getString(SAVED_GIF_SEARCHES, "");
        ArrayList<String> gifSearchHistory = null;
        if (list.length() > 0) {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            gifSearchHistory = (ArrayList<String>) new Gson().fromJson(list, listType);
        } else {
            gifSearchHistory = new ArrayList<>();
        }
        return gifSearchHistory;
    }

    /**
     * Prepends the query unless it is already present, so the newest distinct search comes first
     * and a repeated search keeps its old position. For example, ["cat"] plus "dog" becomes
     * ["dog","cat"], and adding "cat" again changes nothing. The write uses apply() on the calling
     * thread.
     */
    @Override
    public void addGifSearchHistory(Persona persona, String query) {
        ArrayList<String> searchHistory = getGifSearchHistory(persona);
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if (!searchHistory.contains(query)) {
            searchHistory.add(0, query);
            String toSave = new Gson().toJson(searchHistory);
            personaPreferences.edit().putString(SAVED_GIF_SEARCHES, toSave).apply();
        }
    }

    @Override
    public void saveSingleTicketCheck(boolean singleTicketCheck) {
        this.preferences.edit().putBoolean(SETTING_SINGLE_TICKET_CHECK, singleTicketCheck).apply();
    }

    /**
     * Returns the config_google raw resource as one string with its line breaks removed, or an
     * empty string when it cannot be read; errors are handled as in getCachedStickers.
     */
    @Override
    public String getBundleConfiguration() {
        StringBuilder returnString = new StringBuilder();
        if (context != null && context.getResources() != null) {
            BufferedReader input = null;
            try {
                InputStream stream = context.getResources().openRawResource(R.raw.config_google);
                if(stream != null) {
                    input = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = input.readLine()) != null) {
                        returnString.append(line);
                    }
                }
            } catch (IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> " + e.toString());
                }
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> " + e.toString());
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return returnString.toString();
    }

    /**
     * Rebuilds a Location from the saved strings and returns null when the timestamp is 0, which
     * is also the default when nothing is stored. Coordinates are kept as strings so that full
     * double precision survives, since SharedPreferences offers float but not double.
     */
    @Override
    public Object getLastKnownLocation() {
        Location location = new Location(this.preferences.getString(SETTING_LASTKNOWN_LOCATION_PROVIDER, ""));
        location.setLatitude(Double.parseDouble(this.preferences.getString(SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING, "0")));
        location.setLongitude(Double.parseDouble(this.preferences.getString(SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING, "0")));
        location.setTime(this.preferences.getLong(SETTING_LASTKNOWN_LOCATION_TIMESTAMP, 0));
        if (location.getTime() == 0) {
            return null;
        }
        return location;
    }

    /**
     * Ignores anything that is not a Location, including null. All four fields go through one
     * editor, so they are applied together.
     */
    @Override
    public void saveLastKnownLocation(Object object) {
        if(object instanceof Location) {
            Location location = (Location) object;
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING, Double.toString(location.getLatitude()));
            editor.putString(SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING, Double.toString(location.getLongitude()));
            editor.putLong(SETTING_LASTKNOWN_LOCATION_TIMESTAMP, location.getTime());
            editor.putString(SETTING_LASTKNOWN_LOCATION_PROVIDER, location.getProvider());
            editor.apply();
        }
    }

    /**
     * Writes the configuration and its timestamp in two separate edits; each apply() updates
     * memory at once, so both are visible to readers on return.
     */
    @Override
    public void saveConfiguration(String configuration) {
        this.preferences.edit().putString(SETTING_CONFIGURATION_CACHE, configuration).apply();
        this.preferences.edit().putLong(SETTING_LAST_TIMESTAMP_CONFIGURATION, System.currentTimeMillis()).apply();
    }

    /**
     * When no configuration has been saved, the current time is returned, so its age reads as
     * zero.
     */
    @Override
    public long getSavedConfigurationTimeStamp() {
        return this.preferences.getLong(SETTING_LAST_TIMESTAMP_CONFIGURATION, System.currentTimeMillis());
    }

    @Override
    public String getSavedConfiguration() {
        return this.preferences.getString(SETTING_CONFIGURATION_CACHE, null);
    }

    /**
     * Returns a newly decoded map from the accepted-banner JSON, or a new empty map when nothing
     * is stored. Changes to the result are kept only after the map is written back.
     */
    @Override
    public HashMap<String, Integer> getAcceptInviteBannerList() {
        String stringValue = getStringValue(SETTING_ACCEPT_INVITES_CONVOS);

        if(TextUtils.isEmpty(stringValue)) {
            return new HashMap<>();
        }

        Type hashMapType = new TypeToken<HashMap<String, Integer>>() {
        }.getType();

        return new Gson().fromJson(stringValue, hashMapType);
    }

    /**
     * Decodes the group-to-numbers map, or returns a new empty map when nothing is stored. The
     * text is decoded once for the debug log and again for the result.
     */
    @Override
    public HashMap<String, List<String>> getGroupUnsupportedPSTNList() {
        String stringValue = getStringValue(GROUP_UNSUPPORTED_PSTN_LIST);

        if(TextUtils.isEmpty(stringValue)) {
            return new HashMap<>();
        }

        Type hashMapType = new TypeToken<HashMap<String,List<String>>>() {
        }.getType();

        Logger.debug(TAG , "getGroupUnsupportedPSTNList() new Gson().fromJson(stringValue, hashMapType): "+ new Gson().fromJson(stringValue, hashMapType));

        return new Gson().fromJson(stringValue, hashMapType);
    }

    /**
     * Replaces any earlier number list for the group with the given one, then writes the whole map
     * back through saveStringValue.
     */
    @Override
    public void addGroupUnsupportedPSTNList(String groupJid, List<String> unsupportedPSTNNumbers) {
        HashMap<String, List<String>> groupUnsupportedNumbers = getGroupUnsupportedPSTNList();
        groupUnsupportedNumbers.put(groupJid, unsupportedPSTNNumbers);
        Logger.debug(TAG , "addGroupUnsupportedPSTNList, groupUnsupportedPSTNList: "+ groupUnsupportedNumbers);
        saveStringValue(GROUP_UNSUPPORTED_PSTN_LIST, new Gson().toJson(groupUnsupportedNumbers));
    }

    /**
     * Removes the group's entry if it is present and writes the map back even when nothing
     * changed.
     */
    @Override
    public void removeGroupUnsupportedPSTNList(String groupJid) {
        HashMap<String, List<String>> groupUnsupportedNumbers = getGroupUnsupportedPSTNList();
        if(groupUnsupportedNumbers.containsKey(groupJid)) {
            groupUnsupportedNumbers.remove(groupJid);
        }
        Logger.debug(TAG , "removeGroupUnsupportedPSTNList, groupUnsupportedPSTNList: "+ groupUnsupportedNumbers);
        saveStringValue(GROUP_UNSUPPORTED_PSTN_LIST, new Gson().toJson(groupUnsupportedNumbers));
    }

    /**
     * Decodes the group-to-flag map the same way as getGroupUnsupportedPSTNList, with the same
     * empty-map fallback.
     */
    @Override
    public HashMap<String, Boolean> getAcceptUnsupportedPSTNBannerList() {
        String stringValue = getStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST);

        if(TextUtils.isEmpty(stringValue)) {
            return new HashMap<>();
        }
        Type hashMapType = new TypeToken<HashMap<String,Boolean>>() {
        }.getType();

        Logger.debug(TAG , "getAcceptUnsupportedPSTNBannerList() new Gson().fromJson(stringValue, hashMapType): "+ new Gson().fromJson(stringValue, hashMapType));

        return new Gson().fromJson(stringValue, hashMapType);
    }

    /**
     * Sets the group's flag, replacing any earlier value, and writes the whole map back.
     */
    @Override
    public void setHasAcceptUnsupportedPSTNBanner(String groupJid, boolean hasSeenBanner) {
        HashMap<String, Boolean> acceptedUnsupportedPSTNList = getAcceptUnsupportedPSTNBannerList();
        acceptedUnsupportedPSTNList.put(groupJid, hasSeenBanner);
        Logger.debug(TAG , "setHasAcceptUnsupportedPSTNBanner, acceptedUnsupportedPSTNList: "+ acceptedUnsupportedPSTNList);
        saveStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST, new Gson().toJson(acceptedUnsupportedPSTNList));
    }

    /**
     * Removes the group's flag if it is present and writes the map back either way.
     */
    @Override
    public void removeHasAcceptUnsupportedPSTNBanner(String groupJid) {
        HashMap<String, Boolean> acceptedUnsupportedPSTNList = getAcceptUnsupportedPSTNBannerList();
        if(acceptedUnsupportedPSTNList.containsKey(groupJid)) {
            acceptedUnsupportedPSTNList.remove(groupJid);
        }
        Logger.debug(TAG , "removeHasAcceptUnsupportedPSTNBanner, acceptedUnsupportedPSTNList: "+ acceptedUnsupportedPSTNList);
        saveStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST, new Gson().toJson(acceptedUnsupportedPSTNList));
 }

    /**
     * Declined-banner counterpart of getAcceptInviteBannerList, with the same empty-map fallback.
     */
    @Override
    public HashMap<String, Integer> getDeclinedInviteBannerList() {
        String stringValue = getStringValue(SETTING_DECLINED_INVITES_CONVOS);

        if(TextUtils.isEmpty(stringValue)) {
            return new HashMap<>();
        }

        Type hashMapType = new TypeToken<HashMap<String, Integer>>() {
        }.getType();

        return new Gson().fromJson(stringValue, hashMapType);
    }

    /**
     * Increments the count for the key, starting at 1; for example, a key already at 2 goes to 3.
     * The whole map is then written back.
     */
    @Override
    public void saveAcceptInviteBannerList(String key) {
        HashMap<String, Integer> convosList = getAcceptInviteBannerList();
        if(!convosList.containsKey(key)) {
            convosList.put(key, 1);
        } else {
            convosList.put(key, convosList.get(key) + 1);
        }

        Logger.debug(TAG , "saveAcceptInviteBannerList " + convosList.toString());
        saveStringValue(SETTING_ACCEPT_INVITES_CONVOS, new Gson().toJson(convosList));
    }

    /**
     * Declined-banner counterpart of saveAcceptInviteBannerList, using the same counting.
     */
    @Override
    public void saveDeclineInviteBannerList(String key) {
        HashMap<String, Integer> declinedList = getDeclinedInviteBannerList();
        if(!declinedList.containsKey(key)) {
            declinedList.put(key, 1);
        } else {
            declinedList.put(key, declinedList.get(key) + 1);
        }

        Logger.debug(TAG , "saveDeclineInviteBannerList " + declinedList.toString());
        saveStringValue(SETTING_DECLINED_INVITES_CONVOS, new Gson().toJson(declinedList));
    }

    /**
     * Removes the key from both banner maps, saving a map only if it held the key, then records a
     * decline. On the main thread the key ends with a declined count of 1 and no accepted count;
     * for example, accepted {g=2} and declined {} become accepted {} and declined {g=1}.
     */
    @Override
    public void resetDeclinedInviteBannerList(String key) {
        HashMap<String, Integer> declinedList = getDeclinedInviteBannerList();
        HashMap<String, Integer> acceptedList = getAcceptInviteBannerList();

        //Check if this conversation is on the declined list, if it is remove it
        if(declinedList.containsKey(key)) {
            declinedList.remove(key);
            saveStringValue(SETTING_DECLINED_INVITES_CONVOS, new Gson().toJson(declinedList));
        }

        //Check if this conversation is on the accepted list, if it is remove it
        if(acceptedList.containsKey(key)) {
            acceptedList.remove(key);
            saveStringValue(SETTING_ACCEPT_INVITES_CONVOS, new Gson().toJson(acceptedList));
        }

        saveDeclineInviteBannerList(key);

    }

    /**
     * Mirror of resetDeclinedInviteBannerList: the key leaves both maps and then gets an accepted
     * count of 1.
     */
    @Override
    public void resetAcceptedInviteBannerList(String key) {
        HashMap<String, Integer> declinedList = getDeclinedInviteBannerList();
        HashMap<String, Integer> acceptedList = getAcceptInviteBannerList();

        //Check if this conversation is on the declined list, if it is remove it
        if(declinedList.containsKey(key)) {
            declinedList.remove(key);
            saveStringValue(SETTING_DECLINED_INVITES_CONVOS, new Gson().toJson(declinedList));
        }

        //Check if this conversation is on the accepted list, if it is remove it
        if(acceptedList.containsKey(key)) {
            acceptedList.remove(key);
            saveStringValue(SETTING_ACCEPT_INVITES_CONVOS, new Gson().toJson(acceptedList));
        }

        saveAcceptInviteBannerList(key);

    }

    /**
     * Vibrate-on-ringing reads true until disabled and survives destroy.
     */
    @Override
    public boolean enableVibrateOnRinging() {
        return preferences.getBoolean(SETTING_ENABLE_VIBRATE_RINGING, true);
    }

    @Override
    public void saveEnableVibrateOnRinging(boolean vibrateOnRinging) {
        saveBooleanValue(SETTING_ENABLE_VIBRATE_RINGING, vibrateOnRinging);
    }

    @Override
    public void setPushType(int type) {
        saveIntegerValue(USER_DEVICE_PUSHTYPE, type);
    }

    /**
     * Reads 2 when no push type has been stored; destroy keeps the stored type.
     */
    @Override
    public int getPushType() {
        return getIntegerValue(USER_DEVICE_PUSHTYPE, 2);
    }

    /**
     * Reads the current count, 0 when absent, and stores one more, so 4 becomes 5. The reset
     * methods below set the count back to 0.
     */
    @Override
    public void increaseSuccessfulMessage() {
        saveIntegerValue(SUCCESSFUL_MESSAGES, getIntegerValue(SUCCESSFUL_MESSAGES, 0) + 1);
    }

    @Override
    public void increaseSuccessfulCall() {
        saveIntegerValue(SUCCESSFUL_CALLS, getIntegerValue(SUCCESSFUL_CALLS, 0) + 1);
    }

    @Override
    public int getSuccessfulMessages() {
        return getIntegerValue(SUCCESSFUL_MESSAGES, 0);
    }

    @Override
    public int getSuccessfulCalls() {
        return getIntegerValue(SUCCESSFUL_CALLS, 0);
    }

    @Override
    public void resetSuccessfulCalls() {
        saveIntegerValue(SUCCESSFUL_CALLS, 0);
    }

    @Override
    public void resetSuccessfulMessages() {
        saveIntegerValue(SUCCESSFUL_MESSAGES, 0);
    }

    /**
     * Uses the same read-then-store-plus-one step for the rate-us display count, which reads 0
     * until first increased.
     */
    @Override
    public void increaseRateUsShowed() {
        saveIntegerValue(RATE_US_SHOWED, getIntegerValue(RATE_US_SHOWED, 0) + 1);
    }

    @Override
    public int getRateUsShowed() {
        return getIntegerValue(RATE_US_SHOWED, 0);
    }

    /**
     * Clears the app-wide preferences file while keeping a fixed set of user settings. Each
     * setting is read first, the file is cleared, then each value is written back. The reads must
     * come before clear(), because afterwards the getters would return their defaults. Persona and
     * user files are not touched. Because getRingtone and getAddressBookCountryCode fall back to
     * defaults, those defaults become stored values after this runs.
     */
    @Override
    public void destroy() {
        if (this.preferences != null) {
            UrlHelper.Environments currentEnvironment = getEnvironment();
            String ringtone = getRingtone();
            boolean enableNotifications = enableNotifications();
            boolean enableHeadUpNotifications = isHeadsUpEnabled();
            boolean enableVibrateOnNewMessages = enableVibrateOnNewMessage();
            boolean enableWakeScreen = enableWakeScreen();
            boolean enableVibrationOnRinging = enableVibrateOnRinging();
            int pushType = getPushType();
            String countryCode = getAddressBookCountryCode();
            boolean enabledInvitePrompt = enabledInvitePrompt();
            boolean isFreshInstallNotificationShowed = isFreshInstallNotificationShowed();
            // apply() empties the in-memory map at once, so the saves below run against the
            // cleared file; from a non-main thread the typed helpers post those saves to
            // uiHandler.
            this.preferences.edit().clear().apply();
            saveEnvironment(currentEnvironment);
            saveEnableNotifications(enableNotifications);
            setHeadsUpEnabled(enableHeadUpNotifications);
            saveEnableVibrateOnNewMessage(enableVibrateOnNewMessages);
            saveEnableWakeScreen(enableWakeScreen);
            saveEnableVibrateOnRinging(enableVibrationOnRinging);
            // An empty ringtone string is not written back, leaving the default from getRingtone
            // in effect.
            if(ringtone != null && !TextUtils.isEmpty(ringtone)) {
                saveRingtone(ringtone);
            }
            saveInvitePrompt(enabledInvitePrompt);
            if(countryCode != null && !TextUtils.isEmpty(countryCode)) {
                 saveAddressBookCountryCode(countryCode);
            }
            setPushType(pushType);
            setFrehInstallNotificationShowed(isFreshInstallNotificationShowed);
        }
    }

    /**
     * Obtain device country ISO code
     *
     * @return the string representing the country ISO code
     */
    public String getCountryCodeFromSim() {
        // Returns the SIM's ISO country code in upper case, so "us" becomes "US". It returns an
        // empty string when context, the telephony service or the SIM value is missing.
        String countryCode = "";
        if (context != null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null && !TextUtils.isEmpty(manager.getSimCountryIso())) {
                countryCode = manager.getSimCountryIso().toUpperCase();
            }
        }
        return countryCode;
    }

    /**
     * The sticker store and tray first-visit flags read true until set; the preview-shown flag
     * below reads false.
     */
    @Override
    public boolean isStickerStoreFirstVisit() {
        return getBooleanValue(VISITING_STICKER_STORE_FIRST_TIME, true);
    }

    @Override
    public void setIsStickerStoreFirstVisit(boolean isFirstVisit) {
        saveBooleanValue(VISITING_STICKER_STORE_FIRST_TIME, isFirstVisit);
    }

    @Override
    public boolean isStickerTrayFirstVisit() {
        return getBooleanValue(VISITING_STICKER_TRAY_FIRST_TIME, true);
    }

    @Override
    public void setIsStickerTrayFirstVisit(boolean isFirstVisit) {
        saveBooleanValue(VISITING_STICKER_TRAY_FIRST_TIME, isFirstVisit);
    }

    @Override
    public boolean isPreviewShownFirstTime() {
        return getBooleanValue(FIRST_TIME_STICKER_PREVIEW, false);
    }

    @Override
    public void setIsPreviewShownFirstTime(boolean isFirstTime) {
        saveBooleanValue(FIRST_TIME_STICKER_PREVIEW, isFirstTime);
    }

    @Override
    public void enableStickerPreview(boolean enabled) {
        saveBooleanValue(IS_STICKER_PREVIEW_ENABLED, enabled);
    }

    @Override
    public boolean isStickerPreviewEnabled() {
        return false;
    }

    /**
     * Signature enabled reads false. The signature text reads an empty string when absent, and the
     * constructor compares it with the default text.
     */
    @Override
    public boolean isMessageSignatureEnabled() {
        return getBooleanValue(IS_MESSAGE_SIGNATURE_ENABLED, false);
    }

    @Override
    public void saveMessageSignatureEnabled(boolean enabled) {
        saveBooleanValue(IS_MESSAGE_SIGNATURE_ENABLED, enabled);
    }

    @Override
    public String getMessageSignatureText() {
        return getStringValue(MESSAGE_SIGNATURE_TEXT_PREF_KEY, "");
    }

    @Override
    public void saveMessageSignatureText(String text) {
        saveStringValue(MESSAGE_SIGNATURE_TEXT_PREF_KEY, text);
    }

    @Override
    public boolean isGartaBexGoSimAlertActivityViewed() {
        return getBooleanValue(GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED, false);
    }

    @Override
    public void setGartaBexGoSimAlertActivityViewed(boolean isAlertViewed) {
        saveBooleanValue(GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED, isAlertViewed);
    }

    /**
     * The values in this group read back as -1 or an empty string until saved, and destroy clears
     * them.
     */
    @Override
    public void saveCurrentSimState(int simState) {
        saveIntegerValue(CURRENT_SIM_STATE, simState);
    }

    @Override
    public int getCurrentSimState() {
        return getIntegerValue(CURRENT_SIM_STATE, -1);
    }

    @Override
    public void saveCurrentPhoneType(int phoneType) {
        saveIntegerValue(CURRENT_PHONE_TYPE, phoneType);
    }

    @Override
    public int getCurrentPhoneType() {
        return getIntegerValue(CURRENT_PHONE_TYPE, -1);
    }

    @Override
    public void saveCurrentNetworkOperator(String networkOperator) {
        saveStringValue(CURRENT_NETWORK_OPERATOR, networkOperator);
    }

    @Override
    public String getCurrentNetworkOperator() {
        return getStringValue(CURRENT_NETWORK_OPERATOR, "");
    }

    @Override
    public void saveVerifiedPhoneNumberStatus(int verifiedPhoneNumberStatus) {
        saveIntegerValue(HAS_VERIFIED_PHONE,verifiedPhoneNumberStatus);
    }

    @Override
    public int getVerifiedPhoneNumberStatus() {
        return getIntegerValue(HAS_VERIFIED_PHONE, -1);
    }

    @Override
    public void saveVerifiedEmailAddressStatus(int verifiedEmailAddressStatus) {
        saveIntegerValue(HAS_VERIFIED_EMAIL, verifiedEmailAddressStatus);
    }

    @Override
    public int getVerifiedEmailAddressStatus() {
        return getIntegerValue(HAS_VERIFIED_EMAIL, -1);
    }

    @Override
    public void saveCurrentAdFreeStatus(int adFreeStatus) {
        saveIntegerValue(HAS_AD_FREE, adFreeStatus);
    }

    @Override
    public int getCurrentAdFreeStatus() {
        return getIntegerValue(HAS_AD_FREE, -1);
    }

    @Override
    public void saveCurrentMvnoStatus(String mvnoStatus) {
        saveStringValue(CURRENT_MVNO_STATUS, mvnoStatus);
    }

    @Override
    public String getCurrentMvnoStatus() {
        return getStringValue(CURRENT_MVNO_STATUS, "");
    }

    /**
     * Emoji replacement reads true until it is disabled.
     */
    @Override
    public boolean isEmojiReplacementEnable() {
        return getBooleanValue(IS_EMOJI_REPLACEMENT_ENABLED, true);
    }

    @Override
    public void enableEmojiReplacement(boolean enabled) {
        saveBooleanValue(IS_EMOJI_REPLACEMENT_ENABLED, enabled);
    }

    /**
     * The service agreement acceptance reads false until it is set, and destroy does not keep it.
     */
    @Override
    public boolean getPushspringServiceAgreementAcceptance() {
        return getBooleanValue(PUSHSPRING_SERVICE_AGREEMENT_ACCEPTANCE, false);
    }

    @Override
    public void setPushspringServiceAgreementAcceptance(boolean value) {
        saveBooleanValue(PUSHSPRING_SERVICE_AGREEMENT_ACCEPTANCE, value);
    }

    /**
     * Reads 0 until a previous version code is saved; this key is separate from both app version
     * keys.
     */
    @Override
    public int getPreviousVersionCode() {
        return getIntegerValue(PREVIOUS_VERSION_CODE, 0);
    }

    @Override
    public void setPreviousVersionCode(int value) {
        saveIntegerValue(PREVIOUS_VERSION_CODE, value);
    }

    /**
     * The no-balance alert, smart reply and marketplace badge read true until turned off.
     */
    @Override
    public boolean shouldShowNoBalanceAlert() {
        return getBooleanValue(SHOW_NO_BALANCE_ALERT, true);
    }

    @Override
    public void setShouldShowNoBalanceAlert(boolean value) {
        saveBooleanValue(SHOW_NO_BALANCE_ALERT, value);
    }

    @Override
    public boolean isSmartReplyEnabled() {
        return getBooleanValue(SETTING_IS_SMART_REPLY_ENABLED, true);
    }

    @Override
    public void enableSmartReply(boolean enabled) {
        saveBooleanValue(SETTING_IS_SMART_REPLY_ENABLED, enabled);
    }

    @Override
    public boolean shouldShowMarketplaceBadge() {
        return getBooleanValue(SHOW_MARKETPLACE_BADGE, true);
    }

    @Override
    public void setShouldShowMarketplaceBadge(boolean value) {
        saveBooleanValue(SHOW_MARKETPLACE_BADGE, value);
    }

    @Override
    public boolean isPushEnabled() {
        return true;
    }
}
