/*
 * Builds every backend address the shared networking code asks for by prefixing paths with one
 * server base. That base is resolved from system properties at construction and again on each
 * setServerEndpoint call. The XMPP and SIP hosts fall back to the host part of that base, so
 * changing the server also moves them unless they are set on their own. Query strings are built
 * three ways: plain concatenation with encode, the chaining helper param, and the list-based
 * appendBodyParameterToUrl. ref lets callers pass either a full resource URL or a bare id.
 */
package com.gartabex.android.network;

import com.gartabex.data.ContactMethod;
import com.gartabex.database.models.DomainOverrides;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.Response;
import com.gartabex.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Addresses of the backend. The server is a setting: the system property
 * "gartabex.server.url.&lt;environment&gt;" or "gartabex.server.url" (default the loopback
 * http://127.0.0.1:8480); XMPP and SIP hosts/ports likewise ("gartabex.xmpp.host",
 * "gartabex.xmpp.port", "gartabex.sip.server"), defaulting to that server's host.
 */
public class UrlHelperImpl implements UrlHelper {

    /** JID domain of plain phone numbers. */
    public static final String SMS_DOMAIN = "sms.gartabex.com";

    /**
     * Used only when neither the environment-specific nor the general server property is set.
     */
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8480";
    /**
     * Network name getNetwork returns when the referrer names none.
     */
    private static final String NETWORK = "gartabex";

    /**
     * Base address without a trailing slash. Every path below is appended to it, so each path
     * begins with '/'.
     */
    private String server;
    /**
     * Host part of server and the fallback for the XMPP domain and the calling server. URI.getHost
     * gives null when the setting has no host part.
     */
    private String host;

    public UrlHelperImpl(Environments environment) {
        // Resolving here means every getter works without a further call.
        setServerEndpoint(environment);
    }

    @Override
    public void setServerEndpoint(Environments environment) {
        // The environment property wins over the general one, which wins over the default. For
        // example, a constant named X would read gartabex.server.url.x.
        String url = System.getProperty("gartabex.server.url." + environment.name().toLowerCase(), serverSetting());
        // Exactly one trailing slash is dropped so joined paths do not get a double slash. For
        // example, a setting ending in ':8480/' keeps everything up to ':8480'.
        server = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // URI.create throws IllegalArgumentException on a malformed setting, so a bad property
        // fails here rather than in a later request.
        host = URI.create(server).getHost();
    }

    /** The server setting shared by every environment without its own. */
    static String serverSetting() {
        // Read on every call, so a property changed at runtime applies at the next
        // setServerEndpoint or RetrofitClient build.
        return System.getProperty("gartabex.server.url", DEFAULT_SERVER);
    }

    @Override
    public void setPlatformDomains(DomainOverrides domainOverrides) {
        // DomainOverrides holds no domains: the server setting stays as it is.
    }

    @Override
    public boolean useNewTgtVersion() {
        return true;
    }

    @Override
    public boolean isSuccessful(int responseCode) {
        // Any 2xx code counts: 200 and 204 succeed, while 199 and 300 do not.
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public boolean isSuccessful(Response response) {
        // A null response counts as a failure instead of throwing.
        return response != null && isSuccessful(response.getResponseCode());
    }

    @Override
    public boolean isLocalUri(String uri) {
        // Content URIs, file URIs and absolute paths count as local. Anything else, including
        // relative paths, does not.
        return uri != null && (uri.startsWith("content://") || uri.startsWith("file://") || uri.startsWith("/"));
    }

    @Override
    public boolean isNexplusMediaServer(String url) {
        // A prefix test against the current media base, so it follows the server setting. A URL on
        // another host gives false.
        return url != null && url.startsWith(getMediaServerURL());
    }

    /** The network (brand) the user joins: a referrer "network=x" names it, else the app's own. */
    @Override
    public String getNetwork(String referrer) {
        // length > 8 requires at least one character after the eight-character prefix. For
        // example, 'network=acme' gives 'acme', while 'network=' or 'utm=x' give the default.
        if (referrer != null && referrer.startsWith("network=") && referrer.length() > 8) {
            return referrer.substring(8);
        }
        return NETWORK;
    }

    @Override
    public String getXmppServerDomain() {
        // Defaults to the server's host, so a single server setting also points XMPP there.
        return System.getProperty("gartabex.xmpp.host", host);
    }

    @Override
    public int getXmppPort() {
        // Integer.parseInt throws NumberFormatException when the property is not a number.
        return Integer.parseInt(System.getProperty("gartabex.xmpp.port", "5222"));
    }

    @Override
    public String getCallingServer() {
        return System.getProperty("gartabex.sip.server", host);
    }

    @Override
    public String getCallingPlatform() {
        return "android";
    }

    @Override
    public String getMediaServerURL() {
        return server + "/media";
    }

    @Override
    public String appendBodyParameterToUrl(List<String> values, String name) {
        // Each value becomes a pair under the same name, giving a repeated parameter such as
        // '?id=1&id=2'.
        List<Pair<String, String>> arguments = new ArrayList<Pair<String, String>>();
        for (String value : values) {
            arguments.add(new Pair<String, String>(name, value));
        }
        return appendBodyParameterToUrl(arguments, true);
    }

    @Override
    public String appendBodyParameterToUrl(List<Pair<String, String>> arguments) {
        return appendBodyParameterToUrl(arguments, true);
    }

    /** "?a=1&b=2" when firstParameters, else "&a=1&b=2"; values are URL-encoded, nulls skipped. */
    @Override
    public String appendBodyParameterToUrl(List<Pair<String, String>> arguments, boolean firstParameters) {
        StringBuilder query = new StringBuilder();
        for (Pair<String, String> argument : arguments) {
            if (argument.snd != null) {
                // The '?' goes only before the first pair actually written, so a skipped null at
                // the front cannot leave the query starting with '&'. For example,
                // [(a,1),(b,null),(c,'x y')] with firstParameters gives '?a=1&c=x+y'. Names are
                // not encoded.
                query.append(query.length() == 0 && firstParameters ? '?' : '&')
                        .append(argument.fst).append('=').append(encode(argument.snd));
            }
        }
        // An empty list, or one holding only null values, yields an empty string.
        return query.toString();
    }

    @Override public String getTicketGrantingUrl() { return server + "/cas/tickets"; }
    @Override public String getTicketGettingUrl() { return server + "/cas/serviceTickets"; }
    @Override public String getAuthenticateSocialUrl() { return server + "/cas/social"; }
    @Override public String getFacebookAuthUrl() { return server + "/cas/social/facebook"; }
    @Override public String getRegisterUrl() { return server + "/register"; }
    @Override public String getUserUrl() { return server + "/users/me"; }
    @Override public String getCreateUserUrl() { return server + "/users"; }
    @Override public String getCreatePersonaUrl() { return server + "/personas"; }
    @Override public String getGetPersonaUrl() { return server + "/personas"; }
    @Override public String getFindByJidUrl() { return server + "/personas/findByJid"; }

    /** jidParameters is the ready "jid=a&jid=b" list. */
    @Override
    public String getBulkFindByJidUrl(String jidParameters, String userId, int count) {
        // userId and jidParameters are inserted as given; only the server prefix and the size
        // parameter are added.
        return server + "/users/" + userId + "/personas/findByJids?" + jidParameters + "&size=" + count;
    }

    @Override public String getMarkAsReadUrl() { return server + "/conversations/read"; }
    @Override public String getDeleteConversationUrl() { return server + "/conversations/deleted"; }
    @Override public String getCallHistoryMarkAsReadUrl() { return server + "/calls/read"; }
    @Override public String getDeleteCallHistoryUrl() { return server + "/calls/deleted"; }

    @Override
    public String getConversationUrl(String personaUrl, String eventsAfter) {
        // personaUrl may be a full persona URL or an id (see ref). eventsAfter is appended only
        // when non-empty and is not encoded here.
        return param(ref("/personas", personaUrl) + "/conversations", "eventsAfter", eventsAfter);
    }

    @Override
    public String getConversationPaginatedUrl(String personaUrl, String eventsAfter, int offset, int packetSize) {
        // param picks '?' or '&' at each step. With an empty eventsAfter, offset 20 and size 10,
        // the result ends '/conversations?offset=20&size=10'. With eventsAfter 'e' it ends
        // '?eventsAfter=e&offset=20&size=10'.
        return param(param(getConversationUrl(personaUrl, eventsAfter), "offset", "" + offset), "size", "" + packetSize);
    }

    @Override
    public String getConversationPaginatedUrlByConversationId(String personaUrl, String conversationId, String eventsAfter, int packetSize) {
        // conversationId is encoded first because param inserts values unchanged.
        return param(param(getConversationUrl(personaUrl, eventsAfter), "conversationId", encode(conversationId)), "size", "" + packetSize);
    }

    @Override
    public String getCallLogUrl(String personaUrl, String eventsAfter) {
        return param(ref("/personas", personaUrl) + "/calls", "eventsAfter", eventsAfter);
    }

    @Override
    public String getCallLogPaginatedUrl(String personaUrl, String eventsAfter, int packetSize) {
        // Unlike the conversation variant, this adds no offset, only the page size.
        return param(getCallLogUrl(personaUrl, eventsAfter), "size", "" + packetSize);
    }

    @Override
    public String getCallLogPaginatedUrlByConversationId(String personaUrl, String conversationId, String eventsAfter, int packetSize) {
        return param(param(getCallLogUrl(personaUrl, eventsAfter), "conversationId", encode(conversationId)), "size", "" + packetSize);
    }

    @Override public String getDeviceRegistrationUrl() { return server + "/devices"; }
    @Override public String getDeviceRegistationPatchPath(String deviceId) { return server + "/devices/" + deviceId; }
    /** A format template: %s is the persona id. */
    @Override public String getUserDevicesUrl() { return server + "/personas/%s/devices"; }
    @Override public String getDeviceRegistrationV2CreateUrl() { return server + "/v2/devices"; }

    @Override
    public String getDeviceRegistrationV2UpdateUrl(String personaId, String deviceId, String userId) {
        return server + "/v2/users/" + userId + "/personas/" + personaId + "/devices/" + deviceId;
    }

    @Override
    public String getDeviceLogoutUrl(String personaId, String userId, String deviceId) {
        // Reuses the v2 device path and appends '/logout', so the two URLs stay in step.
        return getDeviceRegistrationV2UpdateUrl(personaId, deviceId, userId) + "/logout";
    }

    @Override
    public String getConfigurationUrl(String applicationId, String version, String deviceId) {
        // Each value is encoded separately, and a null becomes an empty value rather than the text
        // 'null'.
        return server + "/configuration?applicationId=" + encode(applicationId) + "&version=" + encode(version)
                + "&deviceId=" + encode(deviceId);
    }

    @Override public String getMatchingUrl() { return server + "/matching"; }

    @Override
    public String getMatchingSingleContact(ContactMethod contactMethod, String network) {
        // Only the contact method's address is sent for matching.
        return getMatchingSingleContact(contactMethod.getAddress(), network);
    }

    @Override
    public String getMatchingSingleContact(String value, String network) {
        return getMatchingUrl() + "?value=" + encode(value) + "&network=" + encode(network) + "&projection=inline";
    }

    @Override
    public String getTrackedMatchables(String userRef, String eventsAfter) {
        // userRef may be a full user URL or an id, as with the persona URLs.
        return param(ref("/users", userRef) + "/trackedMatchables", "eventsAfter", eventsAfter);
    }

    @Override public String getInviteUrl(String userId) { return server + "/users/" + userId + "/invites"; }

    @Override
    public String getProductListUrl(String adid, String countryCode, String asid, int androidSdkVersion, String touchType) {
        // The SDK level is an int and goes in unencoded. Every string value is encoded, with null
        // becoming empty.
        return server + "/products?adid=" + encode(adid) + "&country=" + encode(countryCode) + "&asid=" + encode(asid)
                + "&sdk=" + androidSdkVersion + "&touchType=" + encode(touchType);
    }

    @Override
    public String getProductTranslationUrl(String skuList, String adid) {
        // skuList is encoded as one value, so separators inside it, such as commas, are
        // percent-encoded.
        return server + "/products/translations?skus=" + encode(skuList) + "&adid=" + encode(adid);
    }

    @Override public String getRegisterPurchaseUrl() { return server + "/purchases"; }
    @Override public String getCreditSwapUrl() { return server + "/purchases/creditSwap"; }
    @Override public String getAddressVerification() { return server + "/verifications"; }

    @Override
    public String getConfirmPhoneVerification(String address, String token) {
        // The same confirm endpoint serves phone and email; the phone form also sends the address
        // as value.
        return server + "/verifications/confirm?value=" + encode(address) + "&code=" + encode(token);
    }

    @Override
    public String getConfirmEmailCodeVerification(String token) {
        return server + "/verifications/confirm?code=" + encode(token);
    }

    @Override public String getUseVerifications(String userId) { return server + "/users/" + userId + "/verifications"; }
    @Override public String getDeleteVerifications(String verificationId) { return server + "/verifications/" + verificationId; }
    @Override public String getAddressUserMatchable(String userId) { return server + "/users/" + userId + "/matchables"; }
    @Override public String getResetPassword() { return server + "/password/reset"; }
    @Override public String getForgotPassword() { return server + "/password/forgot"; }
    @Override public String getChangePassord(String userId) { return server + "/users/" + userId + "/password"; }

    @Override
    public String getLowestRate(String toCountry, String subCategory, String fromCountry, String region) {
        return server + "/rates/lowest?to=" + encode(toCountry) + "&subCategory=" + encode(subCategory)
                + "&from=" + encode(fromCountry) + "&region=" + encode(region);
    }

    @Override
    public String getRateplanLookup(String toCountry, String subCategory, String fromCountry, String region, String region2,
                                    String receiverStartsWithTelPlus) {
        return server + "/rates/lookup?to=" + encode(toCountry) + "&subCategory=" + encode(subCategory)
                + "&from=" + encode(fromCountry) + "&region=" + encode(region) + "&region2=" + encode(region2)
                + "&telPlus=" + encode(receiverStartsWithTelPlus);
    }

    @Override public String getAvailableLocales(String userId) { return server + "/users/" + userId + "/tptnLocales"; }
    @Override public String getNewTPTNByLocaleIdUrl(String localeId) { return server + "/tptnLocales/" + localeId + "/tptns"; }

    @Override
    public String getReclaimTptnUrl(String personaId, String tptnId) {
        return server + "/personas/" + personaId + "/tptns/" + tptnId + "/reclaim";
    }

    /**
     * Like the conversation URLs, this accepts a full persona URL or an id.
     */
    @Override public String getUserAttributesUrl(String personaUrl) { return ref("/personas", personaUrl) + "/attributes"; }
    @Override public String getRefreshBalanceUrl(String userRef) { return ref("/users", userRef) + "/balances"; }
    /** since is an already encoded date, or empty for all. */
    @Override public String getStickersUrl(String since) { return param(server + "/stickers", "since", since); }
    /** Base of the Gfycat API the GIF picker reads. */
    public String getGfycatApiUrl() { return server + "/"; }
    @Override public String getTrendingGifsUrl(int count) { return server + "/gifs/trending?limit=" + count; }
    @Override public String getSearchGifUrl(String query) { return server + "/gifs/search?q=" + encode(query); }
    @Override public String getCodeStatusUrl(String code) { return server + "/codes/" + encode(code); }

    @Override
    public String getRedeemCodeUrl(String code, String simSerialNumber) {
        // Builds on the code status URL, so the code is encoded once in the path and the SIM
        // serial number is added as a query value.
        return getCodeStatusUrl(code) + "/redeem?simSerialNumber=" + encode(simSerialNumber);
    }

    @Override public String getDataBalance() { return server + "/mvno/dataBalance"; }
    @Override public String getResendCodeUrl() { return server + "/mvno/resendCode"; }
    @Override public String getGameInviteUrl(String gameId) { return server + "/games/" + gameId + "/invite"; }
    @Override public String getGameAcceptanceUrl(String gameId) { return server + "/games/" + gameId + "/accept"; }
    @Override public String getGameUpdateUrl(String gameId) { return server + "/games/" + gameId; }
    @Override public String getGameReplayUrl(String gameId) { return server + "/games/" + gameId + "/replay"; }
    @Override public String getFindGameUrl(String sessionId, String gameId) { return server + "/games/" + gameId + "/sessions/" + sessionId; }

    @Override
    public String getGamesStatusUrl(String sessionId, String jid) {
        return server + "/games/status?sessionId=" + encode(sessionId) + "&jid=" + encode(jid);
    }

    @Override public String getFetchEmojitonesUrl() { return server + "/emojitones"; }
    @Override public String getSwyftMediaAnalyticsUrl() { return server + "/analytics/swyft"; }
    @Override public String getBlockingUrl() { return server + "/blocking"; }
    @Override public String getListBlockingUrl() { return server + "/blocking"; }

    @Override
    public String getEarningLedgerUrl(String startDate, int page, int size) {
        return server + "/earning/ledger?startDate=" + encode(startDate) + "&page=" + page + "&size=" + size;
    }

    @Override public String getPayGardenUrl(String orderId) { return server + "/paygarden?order-id=" + encode(orderId); }
    /**
     * Returns only a query fragment starting with '&', to be appended to a URL that already has a
     * query, such as getPayGardenUrl's. The whole postback address is encoded as one value.
     */
    @Override public String getPayGardenPostBackUrl() { return "&postback-url=" + encode(server + "/paygarden/postback"); }

    /** A full url as it is; an id or jid becomes server + collection + "/" + id. */
    private String ref(String collection, String idOrUrl) {
        // Any value starting with 'http', including https, is taken as a full URL and returned
        // unchanged. Otherwise, for example, ref('/personas', 'p 1') gives server +
        // '/personas/p+1'.
        return idOrUrl.startsWith("http") ? idOrUrl : server + collection + "/" + encode(idOrUrl);
    }

    /** Appends name=value unless the value is empty; the value is already encoded. */
    private static String param(String url, String name, String value) {
        // For example, param(server + '/stickers', 'since', 'x') gives server +
        // '/stickers?since=x', and a second call joins with '&'. A null or empty value returns the
        // URL unchanged.
        return value == null || value.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + name + "=" + value;
    }

    private static String encode(String value) {
        // A null becomes an empty string, so queries read 'name=' rather than 'name=null'.
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback is not expected to run.
            return value;
        }
    }
}
