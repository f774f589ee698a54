/*
 * Supplies every backend address plus response checks for the chosen server environment and any
 * platform domain overrides. Most members are getters that return a URL as a String, grouped by
 * feature, with ids, paging values or filters as arguments. A few members answer yes-or-no
 * questions about response codes, URIs and media URLs, or build URL parameter text from lists.
 */
package com.gartabex.network;

import com.gartabex.data.ContactMethod;
import com.gartabex.database.models.DomainOverrides;
import com.gartabex.network.responses.Response;
import com.gartabex.util.Pair;

import java.util.List;

/** Builds every backend address from the server setting of the chosen environment. */
public interface UrlHelper {

    /** Server environments; stored by ordinal, so the order is fixed (LIVE is the default). */
    enum Environments { LIVE, STAGE, STAGE_DC, SANDBOX }

    /**
     * Chooses the environment whose addresses the getters below use.
     */
    void setServerEndpoint(Environments environment);
    void setPlatformDomains(DomainOverrides domainOverrides);
    boolean useNewTgtVersion();
    /**
     * The success check comes in two forms, a bare code or a whole Response; EmojitoneServiceImpl
     * and MvnoServiceImpl use the int form with getResponseCode().
     */
    boolean isSuccessful(int responseCode);
    boolean isSuccessful(Response response);
    boolean isLocalUri(String uri);
    boolean isNexplusMediaServer(String url);
    String getNetwork(String referrer);

    /**
     * Endpoints outside the REST API: XMPP domain and port, calling server and platform, and the
     * media server base.
     */
    String getXmppServerDomain();
    int getXmppPort();
    String getCallingServer();
    String getCallingPlatform();
    String getMediaServerURL();

    /**
     * Turn a list of values under one name, or a list of name/value pairs, into URL parameter
     * text.
     */
    String appendBodyParameterToUrl(List<String> values, String name);
    String appendBodyParameterToUrl(List<Pair<String, String>> arguments);
    String appendBodyParameterToUrl(List<Pair<String, String>> arguments, boolean firstParameters);

    String getTicketGrantingUrl();
    String getTicketGettingUrl();
    String getAuthenticateSocialUrl();
    String getFacebookAuthUrl();
    String getRegisterUrl();
    String getUserUrl();
    String getCreateUserUrl();
    String getCreatePersonaUrl();
    String getGetPersonaUrl();
    String getFindByJidUrl();
    String getBulkFindByJidUrl(String jidParameters, String userId, int count);
    String getMarkAsReadUrl();
    String getDeleteConversationUrl();
    String getCallHistoryMarkAsReadUrl();
    String getDeleteCallHistoryUrl();
    String getConversationUrl(String personaUrl, String eventsAfter);
    /**
     * Paged variants take an offset and packet size, or only a packet size; the ByConversationId
     * forms narrow the page to one conversation.
     */
    String getConversationPaginatedUrl(String personaUrl, String eventsAfter, int offset, int packetSize);
    String getConversationPaginatedUrlByConversationId(String personaUrl, String conversationId, String eventsAfter, int packetSize);
    String getCallLogUrl(String personaUrl, String eventsAfter);
    String getCallLogPaginatedUrl(String personaUrl, String eventsAfter, int packetSize);
    String getCallLogPaginatedUrlByConversationId(String personaUrl, String conversationId, String eventsAfter, int packetSize);
    String getDeviceRegistrationUrl();
    String getDeviceRegistationPatchPath(String deviceId);
    String getUserDevicesUrl();
    String getDeviceRegistrationV2CreateUrl();
    /**
     * Version 2 device calls take persona, device and user ids as separate arguments.
     */
    String getDeviceRegistrationV2UpdateUrl(String personaId, String deviceId, String userId);
    String getDeviceLogoutUrl(String personaId, String userId, String deviceId);
    String getConfigurationUrl(String applicationId, String version, String deviceId);
    String getMatchingUrl();
    String getMatchingSingleContact(ContactMethod contactMethod, String network);
    String getMatchingSingleContact(String value, String network);
    String getTrackedMatchables(String userRef, String eventsAfter);
    String getInviteUrl(String userId);
    /**
     * The product list depends on ad id, country code, SDK level and touch type, so a change to
     * any of these gives a different URL.
     */
    String getProductListUrl(String adid, String countryCode, String asid, int androidSdkVersion, String touchType);
    String getProductTranslationUrl(String skuList, String adid);
    String getRegisterPurchaseUrl();
    String getCreditSwapUrl();
    String getAddressVerification();
    String getConfirmPhoneVerification(String address, String token);
    String getConfirmEmailCodeVerification(String token);
    String getUseVerifications(String userId);
    String getDeleteVerifications(String verificationId);
    String getAddressUserMatchable(String userId);
    String getResetPassword();
    String getForgotPassword();
    String getChangePassord(String userId);
    String getLowestRate(String toCountry, String subCategory, String fromCountry, String region);
    String getRateplanLookup(String toCountry, String subCategory, String fromCountry, String region, String region2, String receiverStartsWithTelPlus);
    String getAvailableLocales(String userId);
    String getNewTPTNByLocaleIdUrl(String localeId);
    String getReclaimTptnUrl(String personaId, String tptnId);
    String getUserAttributesUrl(String personaUrl);
    String getRefreshBalanceUrl(String userRef);
    String getStickersUrl(String since);
    String getTrendingGifsUrl(int count);
    String getSearchGifUrl(String query);
    /**
     * MVNO endpoints: code status, redemption with the SIM serial, data balance and resend code.
     * This getDataBalance returns a URL, while MvnoService.getDataBalance returns the balance
     * itself.
     */
    String getCodeStatusUrl(String code);
    String getRedeemCodeUrl(String code, String simSerialNumber);
    String getDataBalance();
    String getResendCodeUrl();
    /**
     * Game endpoints are keyed by game id, or by session id together with a game id or JID.
     */
    String getGameInviteUrl(String gameId);
    String getGameAcceptanceUrl(String gameId);
    String getGameUpdateUrl(String gameId);
    String getGameReplayUrl(String gameId);
    String getFindGameUrl(String sessionId, String gameId);
    String getGamesStatusUrl(String sessionId, String jid);
    String getFetchEmojitonesUrl();
    String getSwyftMediaAnalyticsUrl();
    String getBlockingUrl();
    String getListBlockingUrl();
    /**
     * Ledger pages are chosen by start date, page number and page size.
     */
    String getEarningLedgerUrl(String startDate, int page, int size);
    String getPayGardenUrl(String orderId);
    String getPayGardenPostBackUrl();
}
