/*
 * Wraps each backend REST endpoint in a request and response pair and sends it through
 * NetworkWrapper, using a two-level ticket scheme for authentication. A long-lived granting ticket
 * is obtained from credentials or a social OAuth code, and short-lived service tickets are minted
 * from it. Both tickets live in fields and are persisted per persona through StorageWrapper. Most
 * calls go through doRequestWithTicketCheck, which attaches the service ticket according to
 * urlHelper.useNewTgtVersion(), either as an Authorization header (V2) or as a ticket= query
 * parameter (V1). When the ticket is missing or rejected, it reloads tickets from storage, mints a
 * new one and sends once more. Registration, rate lookups, crash reports, GIF search, emojitones,
 * password reset and analytics go to the wrapper directly without a ticket, and setUserService
 * must run before tickets can be recovered or saved.
 */
package com.gartabex.network.impl;

import com.neovisionaries.i18n.CountryCode;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.Product;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GetNewTPTNByLocaleIdValues;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;
import com.gartabex.data.VerificationValues;
import com.gartabex.data.impl.ChangePassword;
import com.gartabex.data.impl.UpdateNamePersonaImpl;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.network.NetworkService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.AcceptGameGartabexRequest;
import com.gartabex.network.requests.BlockContactsMethodsRequest;
import com.gartabex.network.requests.CallLogMarkAsReadGartabexRequest;
import com.gartabex.network.requests.CallLogGartabexRequest;
import com.gartabex.network.requests.ChangePasswordGartabexRequest;
import com.gartabex.network.requests.ConfigurationGartabexRequest;
import com.gartabex.network.requests.ConversationsGartabexRequest;
import com.gartabex.network.requests.CrashGartabexRequest;
import com.gartabex.network.requests.DataBalanceGartabexRequest;
import com.gartabex.network.requests.ResendCodeGartabexRequest;
import com.gartabex.network.requests.DeleteCallLogGartabexRequest;
import com.gartabex.network.requests.DeleteConversationGartabexRequest;
import com.gartabex.network.requests.DeleteMatchableGartabexRequest;
import com.gartabex.network.requests.DeleteVerificationGartabexRequest;
import com.gartabex.network.requests.DeviceListGartabexRequest;
import com.gartabex.network.requests.DeviceGartabexRequest;
import com.gartabex.network.requests.EarningLedgerRequest;
import com.gartabex.network.requests.FacebookGartabexRequest;
import com.gartabex.network.requests.FetchEmojitonesGartabexRequest;
import com.gartabex.network.requests.FindGameBySessionGartabexRequest;
import com.gartabex.network.requests.GameReplayGartabexRequest;
import com.gartabex.network.requests.GetAvailableLocalesGartabexRequest;
import com.gartabex.network.requests.GetCodeStatusGartabexRequest;
import com.gartabex.network.requests.GetGamesStatusGartabexRequest;
import com.gartabex.network.requests.GetNewTPTNByLocaleIdGartabexRequest;
import com.gartabex.network.requests.GetPersonaGartabexRequest;
import com.gartabex.network.requests.GetTptnGartabexRequest;
import com.gartabex.network.requests.GetUserUrlGartabexRequest;
import com.gartabex.network.requests.InviteGameGartabexRequest;
import com.gartabex.network.requests.InviteGartabexRequest;
import com.gartabex.network.requests.ListContactMethodsBlockedRequest;
import com.gartabex.network.requests.LowestRateGartabexRequest;
import com.gartabex.network.requests.MarkAsReadGartabexRequest;
import com.gartabex.network.requests.MatchContactGartabexRequest;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.requests.OptinGartabexRequest;
import com.gartabex.network.requests.PatchLastSeenGartabexRequest;
import com.gartabex.network.requests.ProductListGartabexRequest;
import com.gartabex.network.requests.ProductTranslationGartabexRequest;
import com.gartabex.network.requests.RateLookupGartabexRequest;
import com.gartabex.network.requests.RefreshBalanceGartabexRequest;
import com.gartabex.network.requests.RegisterCreditSwapRequest;
import com.gartabex.network.requests.RegisterPurchaseGartabexRequest;
import com.gartabex.network.requests.RegistrationGartabexRequest;
import com.gartabex.network.requests.ResetPasswordGartabexRequest;
import com.gartabex.network.requests.SingleMatchContactGartabexRequest;
import com.gartabex.network.requests.StickersGartabexRequest;
import com.gartabex.network.requests.SwyftMediaGartabexRequest;
import com.gartabex.network.requests.TicketGrantingGartabexRequest;
import com.gartabex.network.requests.TicketGartabexRequest;
import com.gartabex.network.requests.TptnReclaimGartabexRequest;
import com.gartabex.network.requests.TrackMatchalesGartabexRequest;
import com.gartabex.network.requests.TrendingGifsGartabexRequest;
import com.gartabex.network.requests.UpdateAvatarUrlGartabexRequest;
import com.gartabex.network.requests.UpdateGameGartabexRequest;
import com.gartabex.network.requests.UpdateNamePersonaGartabexRequest;
import com.gartabex.network.requests.UserAttributesGartabexRequest;
import com.gartabex.network.requests.UserConfirmVerificationGartabexRequest;
import com.gartabex.network.requests.UserMatchableGartabexRequest;
import com.gartabex.network.requests.UserVerificationsGartabexRequest;
import com.gartabex.network.requests.UserVerifyGartabexRequest;
import com.gartabex.network.responses.AcceptGameResponse;
import com.gartabex.network.responses.BlockContactsMethodsResponse;
import com.gartabex.network.responses.CallLogMarkAsReadResponse;
import com.gartabex.network.responses.CallLogResponse;
import com.gartabex.network.responses.ChangePasswordResponse;
import com.gartabex.network.responses.ConfigurationResponse;
import com.gartabex.network.responses.ConfirmEmailVerificationResponse;
import com.gartabex.network.responses.ConfirmPhoneVerificationResponse;
import com.gartabex.network.responses.ConversationsResponse;
import com.gartabex.network.responses.CrashReportResponse;
import com.gartabex.network.responses.DataBalanceResponse;
import com.gartabex.network.responses.ResendCodeResponse;
import com.gartabex.network.responses.DeleteCallLogResponse;
import com.gartabex.network.responses.DeleteConversationResponse;
import com.gartabex.network.responses.DeleteMatchableResponse;
import com.gartabex.network.responses.DeleteVerificationResponse;
import com.gartabex.network.responses.DeviceListResponse;
import com.gartabex.network.responses.DeviceResponse;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.FetchEmojitonesResponse;
import com.gartabex.network.responses.FindGameBySessionResponse;
import com.gartabex.network.responses.GetAvailableLocalesResponse;
import com.gartabex.network.responses.GetCodeStatusResponse;
import com.gartabex.network.responses.GetGamesStatusResponse;
import com.gartabex.network.responses.GetLastSeenForAllContactsResponse;
import com.gartabex.network.responses.GetLowestRateResponse;
import com.gartabex.network.responses.GetNewTPTNByLocaleIdResponse;
import com.gartabex.network.responses.GetPersonaByJidResponse;
import com.gartabex.network.responses.GetTptnResponse;
import com.gartabex.network.responses.GetUserUrlResponse;
import com.gartabex.network.responses.InviteGameResponse;
import com.gartabex.network.responses.InviteResponse;
import com.gartabex.network.responses.ListContactMethodsBlockedResponse;
import com.gartabex.network.responses.MarkAsReadResponse;
import com.gartabex.network.responses.MatchByJidContactsResponse;
import com.gartabex.network.responses.MatchContactResponse;
import com.gartabex.network.responses.MigrationResponse;
import com.gartabex.network.responses.OptinResponse;
import com.gartabex.network.responses.PatchLastSeenResponse;
import com.gartabex.network.responses.ProductListResponse;
import com.gartabex.network.responses.ProductTranslationResponse;
import com.gartabex.network.responses.RateplanLookupResponse;
import com.gartabex.network.responses.RedeemCodeResponse;
import com.gartabex.network.responses.RefreshBalanceResponse;
import com.gartabex.network.responses.RegisterCreditSwapResponse;
import com.gartabex.network.responses.RegisterPurchaseResponse;
import com.gartabex.network.responses.RegistrationResponse;
import com.gartabex.network.responses.ResetPasswordResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.network.responses.SwyftMediaResponse;
import com.gartabex.network.responses.TicketResponseV1;
import com.gartabex.network.responses.TicketResponseV2;
import com.gartabex.network.responses.TptnReclaimResponse;
import com.gartabex.network.responses.TrackMatchablesResponse;
import com.gartabex.network.responses.TrendingGifsResponse;
import com.gartabex.network.responses.UpdateAvatarUrlResponse;
import com.gartabex.network.responses.UpdateGameResponse;
import com.gartabex.network.responses.UpdateNamePersonaResponse;
import com.gartabex.network.responses.UserAttributesResponse;
import com.gartabex.network.responses.UserMatchableResponse;
import com.gartabex.network.responses.UserVerificationsResponse;
import com.gartabex.network.responses.UserVerifyResponse;
import com.gartabex.network.responses.UserWithPersonasResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.Pair;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Besides being the NetworkService, the class receives connectivity callbacks that only set
 * isNetworkConnected, and destroy() drops its collaborators and both tickets.
 */
public class NetworkServiceImpl implements NetworkService, Destroyable, GartaBexAPI.NetworkConnectionListener {

    private static final String TAG = NetworkServiceImpl.class.getSimpleName();

    private StorageWrapper storageWrapper;
    private final NPAnalyticsManager npAnalyticsManager;
    private NetworkWrapper networkWrapper;
    /**
     * Current service ticket sent with each authenticated request. Null makes
     * doRequestWithTicketCheck mint one before anything is sent. It is written by
     * requestServiceTicket, recoverTickets and requestUserUrl, and cleared by saveTickets(true)
     * and destroy().
     */
    private String ticket = null;
    /**
     * Granting ticket from which service tickets are minted. Under V2 it is the ticket string from
     * a JSON body. Under V1 it comes from the Location header of the login response, or from the
     * response body via putTicketGrantingTicket, and requestServiceTicket prefixes the granting
     * URL to its local copy when absent.
     */
    private String ticketGrantingTicket = null;
    private final UrlHelper urlHelper;
    /**
     * Not set by the constructor: setUserService must run before recoverTickets or saveTickets can
     * read or write stored tickets. It is also the target of logout() when an authorization error
     * is caught in the methods that do not rethrow it.
     */
    private UserService userService;
    /**
     * Starts true, so password reset and GIF requests are allowed before the first connectivity
     * callback arrives.
     */
    private boolean isNetworkConnected = true;

    /**
     * @param networkWrapper
     *          The network wrapper which will be used by the NetworkService to perform GET, POST, etc requests
     * @param storageWrapper
     *          The storage wrapper used for storing and loading tickets
     * @param urlHelper
     *          Builds the request urls
     * @param npAnalyticsManager
     *          Receives the authentication analytics events
     */
    public NetworkServiceImpl(NetworkWrapper networkWrapper, StorageWrapper storageWrapper, UrlHelper urlHelper,
                              NPAnalyticsManager npAnalyticsManager) {
        this.networkWrapper = networkWrapper;
        this.storageWrapper = storageWrapper;
        this.urlHelper = urlHelper;
        this.npAnalyticsManager = npAnalyticsManager;
    }

    /**
     * Logs in with credentials and returns the granting ticket. Returns null on a 503 outage or
     * when no response arrived. A 401 or 403 throws GartabexAuthorizationException, and the 403
     * message marks a banned user.
     */
    private String requestTicketGratingTicket(String username, String password) throws GartabexAuthorizationException {

        // Stays null when no response arrived; the caller stores this null as its granting ticket.
        String tgToken = null;

        // requestGrantingTicket already writes the granting-ticket field from the response body.
        // The value returned here is what requestUserWithPersonas finally keeps, overwriting that
        // field.
        Response response = requestGrantingTicket(username, password);

        if (response != null) {
            // Any other status, such as 200, falls through to token extraction below.
            if (response.getResponseCode() == 401 || response.getResponseCode() == 403 || response.getResponseCode() == 503) {
                switch (response.getResponseCode()) {
                    case 401:
                        throw new GartabexAuthorizationException("service ticket is invalid");
                    case 403:
                        throw new GartabexAuthorizationException("User has been banned.");
                    case 503:
                        Logger.debug(TAG, "requestServiceTicket (response.getResponseCode() == 503): " + (response.getResponseCode() == 503));
                        npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("casOutageCodeReceived", null);
                        return null;
                }
            }
        }

        // The protocol decides where the granting ticket is found: V2 carries it inside the JSON
        // body, V1 in the Location header of the response.
        if (urlHelper.useNewTgtVersion()) {
            if (response != null && response.getResponseBody() != null) {
                tgToken = ((TicketResponseV2) response).getResponseBody().getTicket();
            }
        } else {
            if (response != null) {
            tgToken = response.getHeaderLocation();
            }
        }

        return tgToken;
    }

    /**
     * Mints a service ticket for url from the granting ticket and stores it in the ticket field. A
     * 401 or 403 throws GartabexAuthorizationException. A 503 returns null and leaves the field as
     * it was. Any other failure returns whatever ticket was held before. An empty or null granting
     * ticket returns the current ticket without sending anything.
     */
    private String requestServiceTicket(String ticketGrantingTicket, String url) throws GartabexAuthorizationException {

        if(!Util.isEmpty(ticketGrantingTicket)) {

            // V2 mints by POSTing the granting ticket and a service name to the fixed
            // ticket-getting URL. With single-ticket checking on, the service name is always
            // "gartabex", whatever url was passed.
            if (urlHelper.useNewTgtVersion()) {
                // With single-ticket checking on, the ticket is requested for the fixed service
                // name "gartabex" rather than the target URL, so one ticket serves every endpoint.
                TicketResponseV2 ticketResponse = (TicketResponseV2)requestTicket(
                        ticketGrantingTicket, (storageWrapper.isSingleTicketCheck() ? "gartabex" : url));
                // A ticket counts as minted only when the body carries a non-empty ticket string.
                // The field is then replaced and persisted by the saveTickets call after the
                // branch.
                if (ticketResponse != null && ticketResponse.getResponseBody() != null
                        && !Util.isEmpty(ticketResponse.getResponseBody().getTicket())) {
                    ticket = ticketResponse.getResponseBody().getTicket();
                } else if (ticketResponse != null &&
                        (ticketResponse.getResponseCode() == 401 || ticketResponse.getResponseCode() == 403
                                || ticketResponse.getResponseCode() == 503)) {
                    // The outer condition already limits the code to these three values, so the
                    // switch needs no default.
                    switch (ticketResponse.getResponseCode()) {
                        case 401:
                            HashMap<String, String> map = new HashMap<String, String>();
                            // The event records the field rather than the parameter. Every caller
                            // in this class passes the field, so the two match.
                            map.put("TGT", this.ticketGrantingTicket);
                            npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("casExpiredTGT", map);
                            throw new GartabexAuthorizationException("service ticket is invalid");
                        case 403:
                            Logger.debug(TAG, "requestServiceTicket (ticketResponse.getResponseCode() == 403): " + (ticketResponse.getResponseCode() == 403));
                            throw new GartabexAuthorizationException("User has been banned.");
                        case 503:
                            Logger.debug(TAG, "requestServiceTicket (ticketResponse.getResponseCode() == 503): " + (ticketResponse.getResponseCode() == 503));
                            npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("casOutageCodeReceived", null);
                            return null;
                    }
                }

            } else {
                // V1 applies the same single-ticket rule by rewriting the service name before it
                // is turned into the form body.
                if (storageWrapper.isSingleTicketCheck()) {
                    url = "gartabex";
                }

                TicketResponseV1 ticketResponse = null;
                // V1 sends the service as a form body, e.g. "service=gartabex".
                url = "service=" + url;
                // V1 mints by POSTing to the granting ticket's own URL, so a bare ticket is first
                // made into a full URL. With granting URL G and ticket "TGT-1", the target becomes
                // G followed by "TGT-1". Only the local copy changes; the field keeps its value.
                if(!ticketGrantingTicket.contains(urlHelper.getTicketGrantingUrl())) {
                    ticketGrantingTicket = urlHelper.getTicketGrantingUrl() + ticketGrantingTicket;
                }
                ticketResponse = (TicketResponseV1)requestTicket(ticketGrantingTicket, url);
                if (ticketResponse != null && ticketResponse.getResponseBody() != null &&
                        !Util.isEmpty(ticketResponse.getResponseBody())) {
                    ticket = ticketResponse.getResponseBody();
                    // This V1 success path persists the new ticket and returns here.
                    saveTickets(false);
                    return ticketResponse.getResponseBody();
                }
            }
            // Reached after a V2 success, a V2 failure with a code other than 401, 403 or 503, or
            // a V1 failure. Each of these persists the current field values, so a failure saves
            // the old ticket again.
            saveTickets(false);
        }
        return ticket;
    }

    /**
     * Sends credentials to the granting URL and stores the granting ticket from the response body
     * in the field before returning. Callers that ignore the result still hold a ticket whenever
     * the body had one. No authorization exception is thrown here; status codes are left to the
     * caller.
     */
    @Override
    public Response requestGrantingTicket(String username, String password) {
        Response response;
        if (urlHelper.useNewTgtVersion()) {
            response = networkWrapper.doRequest(new TicketGrantingGartabexRequest(
                    urlHelper.getTicketGrantingUrl(), "POST", username, password), new TicketResponseV2());
        }
        else {
            // V1 posts a form body, and each value is form-encoded so that '&' or '=' inside a
            // value cannot split the fields. A user "a b@c" with password "p&q" gives
            // "username=a+b%40c&password=p%26q".
            response = networkWrapper.doRequest(new TicketGrantingGartabexRequest(
                    urlHelper.getTicketGrantingUrl(), "POST",
                    new StringBuilder().append("username=").append(formEncode(username)).append("&password=").append(formEncode(password)).toString()), new TicketResponseV1());
        }
        putTicketGrantingTicket(response);
        return response;
    }

    /**
     * Form-encodes one value. Null input returns null, and StringBuilder.append then writes the
     * text "null" into the body.
     */
    private static String formEncode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 must be supported on every Java platform, so returning the raw value in the
            // catch is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e);
            return value;
        }
    }

    /**
     * Sets the granting-ticket field according to the concrete response type. A V1 body is the
     * ticket string itself; V2 and MigrationResponse bodies expose it through getTicket(). A null
     * response, a null body or any other response type leaves the field unchanged.
     */
    private void putTicketGrantingTicket(Response response) {

        if(response != null && response.getResponseBody() != null) {

            if (response instanceof TicketResponseV1) {
                ticketGrantingTicket = ((TicketResponseV1)response).getResponseBody();
            } else {
                if (response instanceof TicketResponseV2) {
                    ticketGrantingTicket = ((TicketResponseV2)response).getResponseBody().getTicket();
                }
                if (response instanceof MigrationResponse) {
                    ticketGrantingTicket = (((MigrationResponse)response).getResponseBody().getTicket());
                }
            }
        }

    }

    /**
     * Under V2 the granting ticket and service name go to the fixed ticket-getting URL. Under V1
     * the request goes to the granting ticket URL itself, with the "service=..." body already
     * built by requestServiceTicket.
     */
    private Response requestTicket(String tgt, String url) {
        Response response;
        if (urlHelper.useNewTgtVersion()) {
            response = networkWrapper.doRequest(new TicketGartabexRequest(
                    urlHelper.getTicketGettingUrl(), "POST", tgt, url), new TicketResponseV2());
        } else {
            response = networkWrapper.doRequest(new TicketGartabexRequest(
                    tgt, "POST", url), new TicketResponseV1());
        }
        return response;
    }

    @Override
    public RegistrationResponse register(
            String email,
            String password1,
            String password2,
            String msisdn,
            boolean acceptPublicity,
            String referrer) {

        // Registration is sent through the wrapper directly, without a ticket and without the
        // retry logic, so it never throws the authorization exception. urlHelper.getNetwork maps
        // the referrer to the network value first.
        return networkWrapper.doRequest(new RegistrationGartabexRequest(
                urlHelper.getRegisterUrl(),
                "POST",
                email,
                password1,
                password2,
                urlHelper.getNetwork(referrer),
                msisdn,
                acceptPublicity),
                new RegistrationResponse());
    }

    /**
     * Social login: exchanges an OAuth code for a granting ticket, then loads the user with
     * personas using that ticket. Returns null when no response or no body came back. An
     * authorization failure on the user request propagates to the caller.
     */
    @Override
    public UserWithPersonasResponse login(String token, UserService.AuthenticationProvider provider) throws GartabexAuthorizationException {

        // The empty response object chosen here matches the protocol version and is handed to the
        // wrapper as the response to fill.
        Response loginResponse;
        // first request the granting ticket from the social authentication service
        if (urlHelper.useNewTgtVersion()) {
            loginResponse = new TicketResponseV2();
        }
        else {
            loginResponse = new TicketResponseV1();
        }
        // FACEBOOK maps to "FacebookProvider" and any other provider maps to "Google2SDKProvider".
        // The token is placed into the query as given, without encoding.
        loginResponse = networkWrapper.doRequest(new FacebookGartabexRequest(urlHelper.getAuthenticateSocialUrl() +
                String.format("?oauth_provider=%s&code=%s",
                        provider == UserService.AuthenticationProvider.FACEBOOK ? "FacebookProvider" : "Google2SDKProvider",
                        token), "GET"), loginResponse);

        if (loginResponse != null && loginResponse.getResponseBody() != null) {
            // keep the granting ticket and request the user
            if (urlHelper.useNewTgtVersion()) {
                String ticketGrantingToken = null;
                if (loginResponse != null && loginResponse.getResponseBody() != null) {
                    TicketResponseV2 ticketFocResponse = (TicketResponseV2) loginResponse;
                    ticketGrantingToken = ticketFocResponse.getResponseBody().getTicket();
                }
                // Replaces any earlier granting ticket. The service-ticket field is not cleared,
                // so doRequestWithTicketCheck first tries whatever ticket is already held.
                ticketGrantingTicket = ticketGrantingToken;
            } else {
                String ticketGrantingToken = null;
                if (loginResponse != null) {
                    ticketGrantingToken = loginResponse.getHeaderLocation();
                }
                ticketGrantingTicket = ticketGrantingToken;
            }

            // projection=inline is already present, so requestUserWithPersonas(String) does not
            // add it again.
            return requestUserWithPersonas(urlHelper.getUserUrl() + "?projection=inline");
        }

        return null;
    }

    /**
     * Credential login path. Each step runs only when its token is absent: a cached granting
     * ticket skips the login and a cached service ticket skips minting, so a caller that is
     * already logged in goes straight to the user request.
     */
    @Override
    public UserWithPersonasResponse requestUserWithPersonas(
            String baseUrl,
            String username,
            String password) throws GartabexAuthorizationException {

        if (this.ticketGrantingTicket == null) {
            // A 401 or 403 throws out of this method. A 503 or a missing response leaves the field
            // null.
            ticketGrantingTicket = requestTicketGratingTicket(username, password);
        }

        String personaRequestUrl = baseUrl;
        if (this.ticket == null) {
            // The service ticket is minted for the persona URL itself, unless single-ticket
            // checking replaces it with the fixed service name.
            ticket = requestServiceTicket(ticketGrantingTicket, personaRequestUrl);
        }

        // Persists both tickets for the current persona. This only has an effect while userService
        // reports a logged-in user.
        saveTickets(false);

        return requestUserWithPersonas(personaRequestUrl);
    }

    /**
     * Adds projection=inline when that text is absent: "/users" becomes
     * "/users?projection=inline", and "/users?x=1" becomes "/users?x=1&projection=inline". Both
     * protocol branches build the same request; the version only matters inside
     * doRequestWithTicketCheck.
     */
    @Override
    public UserWithPersonasResponse requestUserWithPersonas(String baseUrl) throws GartabexAuthorizationException {
        String requestUrl;
        GartabexRequest request;
        Response response;

        if (urlHelper.useNewTgtVersion()) {
            requestUrl = baseUrl;
            if (!requestUrl.contains("projection=inline")) {
                requestUrl += (requestUrl.contains("?") ? "&" : "?");
                requestUrl += "projection=inline";
            }
            request = new GetPersonaGartabexRequest(requestUrl, "GET");
            response = new UserWithPersonasResponse();
        } else {
            requestUrl = baseUrl;
            if (!requestUrl.contains("projection=inline")) {
                requestUrl += (requestUrl.contains("?") ? "&" : "?");
                requestUrl += "projection=inline";
            }
            request = new GetPersonaGartabexRequest(requestUrl, "GET");
            response = new UserWithPersonasResponse();
        }

        return doRequestWithTicketCheck(request, response);
    }

    /**
     * Sends a request with the current service ticket and at most one retry. The retry runs when
     * there was no ticket, no response, or a 401 or 403 response. Before retrying, it reloads
     * tickets from storage if no granting ticket is held, mints a service ticket when needed, and
     * attaches the ticket again. The result is cast unchecked to the caller's type, so the
     * response object passed in must match the declared return type. Null is returned when the
     * wrapper is gone or returned nothing.
     */
    private <T> T doRequestWithTicketCheck(GartabexRequest request, Response response) throws GartabexAuthorizationException {

        // The unmodified URL is kept so that the V1 retry rebuilds the ticket parameter from
        // scratch. "/users?projection=inline" becomes "/users?projection=inline&ticket=ST-2", not
        // "...&ticket=ST-1&ticket=ST-2".
        String originalUrl = request.getUrl();
        if (ticket != null) {
            if (urlHelper.useNewTgtVersion()) {
                request.setAuthHeaders(createAuthHeader(ticket));
            } else {
                request.setUrl(request.getUrl() + (request.getUrl().contains("?") ? "&" : "?") + "ticket=" + ticket);
            }
        }

        // Every ticket-checked request carries a JSON content type, GETs included.
        request.addHeaders(createJsonContentHeader());

        Response responseToReturn = null;
        // Without a ticket nothing is sent here; the request goes out only once, after a ticket
        // has been minted below.
        if (ticket != null && networkWrapper != null) {
            responseToReturn = networkWrapper.doRequest(request, response);
        }
        // retry with a fresh service ticket when there was none or it was rejected
        if (ticket == null || responseToReturn == null ||
                (responseToReturn != null && (responseToReturn != null && (responseToReturn.getResponseCode() == 401 || responseToReturn.getResponseCode() == 403)))) {
            // recoverTickets reloads both tickets from storage for the logged-in user. This can
            // also replace the service ticket used in the next steps.
            if (ticketGrantingTicket == null) {
                recoverTickets();

                Logger.debug(TAG, "tgt null, can't do requests which require authentication.");
                // This check only logs whether recovery found nothing; execution continues either
                // way.
                if (ticketGrantingTicket == null) {
                    Logger.debug(TAG, "tgt null, can't recover tgt from disk.");
                }
            }

            // The code is read from the response object passed in, not from responseToReturn. A
            // ticket that recoverTickets has just loaded is therefore reused without minting,
            // unless that object shows 401 or 403.
            if (ticket == null || (response != null && (response.getResponseCode() == 401 || response.getResponseCode() == 403))) {
                // The return value is ignored because requestServiceTicket writes the ticket field
                // itself. After a 503 the field keeps its previous value, and a 401 or 403 throws
                // out to the caller of this method.
                requestServiceTicket(ticketGrantingTicket, originalUrl);
            }

            if (urlHelper.useNewTgtVersion()) {
                request.setAuthHeaders(createAuthHeader(ticket));
            } else {
                request.setUrl(originalUrl + (originalUrl.contains("?") ? "&" : "?") + "ticket=" + ticket);
            }

            // networkWrapper is null after destroy(); in that case nothing is sent and null is
            // returned.
            if (networkWrapper != null) {
                responseToReturn = networkWrapper.doRequest(request, response);
            }
        }

        return (T) responseToReturn;
    }

    /**
     * Reloads both tickets from storage, keyed by the current persona's JID address. When the user
     * object is not loaded yet, it uses the identifier of the last logged-in persona instead. Does
     * nothing if storage or userService is absent or nobody is logged in.
     */
    private void recoverTickets() {
            if (storageWrapper != null
                    && userService != null
                    && userService.isLoggedIn()) {
                if(userService.getLoggedInUser() == null) {
                    final String lastPersonaId = storageWrapper.getLastLoggedInPersonaIdentifier();
                    ticketGrantingTicket = storageWrapper.getTicketGrantingTicket(lastPersonaId);
                    ticket = storageWrapper.getTicket(lastPersonaId);
                } else {
                    ticketGrantingTicket = storageWrapper.getTicketGrantingTicket(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());
                    ticket = storageWrapper.getTicket(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress());
                }
            }
    }

    /**
     * Loads tickets stored under userJid, but only those not already held in memory. It then
     * requests the user with projection=inline through the ticket-checked path.
     */
    @Override
    public GetUserUrlResponse requestUserUrl(String userJid) throws GartabexAuthorizationException {

        if (ticket == null && userJid != null && storageWrapper != null) {
            ticket = storageWrapper.getTicket(userJid);
        }
        if (ticketGrantingTicket == null && userJid != null && storageWrapper != null) {
            ticketGrantingTicket = storageWrapper.getTicketGrantingTicket(userJid);
        }

        String requestUrl = urlHelper.getUserUrl() + "?projection=inline";
        GartabexRequest request = new GetUserUrlGartabexRequest(requestUrl, "GET");
        GetUserUrlResponse response = new GetUserUrlResponse();

        return doRequestWithTicketCheck(request, response);
    }

    /**
     * Builds one query parameter per JID: ["a","b","c"] gives "jid=a&jid=b&jid=c", which is passed
     * to urlHelper with userId and the count 3. Null or empty input, or a null URL from the
     * helper, returns null without sending a request. The JIDs are not encoded.
     */
    @Override
    public GetLastSeenForAllContactsResponse getLastSeenForAllContacts(List<String> jidArray, String userId) throws GartabexAuthorizationException {
        String requestUrl;

        if(jidArray == null || jidArray.size() < 1) {
            return null;
        }

        StringBuffer jidSringBuff = new StringBuffer();

        for(int i = 0; i < jidArray.size(); i++) {
            jidSringBuff.append("jid=");
            jidSringBuff.append(jidArray.get(i));
            if(i < (jidArray.size() - 1)) {
                jidSringBuff.append("&");
            }
        }

        requestUrl = urlHelper.getBulkFindByJidUrl(jidSringBuff.toString(), userId, jidArray.size());
        if(requestUrl == null) {
            return null;
        }
        // The helper's URL already has a query part here, so the projection is appended with '&'.
        requestUrl += "&projection=lastSeen";

        GartabexRequest request = new GetUserUrlGartabexRequest(requestUrl, "GET");
        GetLastSeenForAllContactsResponse response = new GetLastSeenForAllContactsResponse();

        return doRequestWithTicketCheck(request, response);
    }

    /**
     * Builds the JID query the same way as getLastSeenForAllContacts, but asks for
     * projection=inline and parses the result into MatchByJidContactsResponse. The same null
     * returns apply for empty input or a null URL.
     */
    @Override
    public MatchByJidContactsResponse matchByJidForAllContacts(List<String> jidArray, String userId) throws GartabexAuthorizationException {
        String requestUrl;

        if(jidArray == null || jidArray.size() < 1) {
            return null;
        }

        StringBuffer jidSringBuff = new StringBuffer();

        for(int i = 0; i < jidArray.size(); i++) {
            jidSringBuff.append("jid=");
            jidSringBuff.append(jidArray.get(i));
            if(i < (jidArray.size() - 1)) {
                jidSringBuff.append("&");
            }
        }

        requestUrl = urlHelper.getBulkFindByJidUrl(jidSringBuff.toString(), userId, jidArray.size());
        if(requestUrl == null) {
            return null;
        }
        requestUrl += "&projection=inline";

        GartabexRequest request = new GetUserUrlGartabexRequest(requestUrl, "GET");
        MatchByJidContactsResponse response = new MatchByJidContactsResponse();

        return doRequestWithTicketCheck(request, response);
    }

    /**
     * Sends a PUT with every id in the query and no body; the response is neither returned nor
     * checked. getId() is called on each conversation, so the list and its entries must be
     * non-null.
     */
    @Override
    public void markConversationsRead(List<Conversation> conversations, Persona persona, boolean readStatus) throws GartabexAuthorizationException {
        List<String> conversationIds = new ArrayList<String>();
        for (Conversation c : conversations) {
            conversationIds.add(c.getId());
        }

        String url = urlHelper.appendBodyParameterToUrl(conversationIds, "conversationId");
        // String.replace changes every '?', so a leading "?" from the helper becomes "&" and the
        // ids follow jid inside one query. For example, "?conversationId=1&conversationId=2" ends
        // up as "?jid=J&conversationId=1&conversationId=2&readStatus=true".
        url = url.replace("?", "&");

        url = String.format("?jid=%s%s&readStatus=%s", persona.getJidContactMethod().getAddress(), url, readStatus);

        GartabexRequest request = new MarkAsReadGartabexRequest(urlHelper.getMarkAsReadUrl() + url, "PUT", null);
        doRequestWithTicketCheck(request, new MarkAsReadResponse());
    }

    /**
     * Joins the call ids of non-null entries with commas, so ids A, B and C give "callIds=A,B,C".
     * A null or empty list sends an empty callIds value. The response is only logged.
     */
    @Override
    public void markCallLogsRead(List<CallLog> callLogs, Persona persona, boolean readStatus) throws GartabexAuthorizationException {

        StringBuilder callIds = new StringBuilder();
        if(callLogs != null && callLogs.size() > 0) {

                int position = 0;
                for(CallLog callLog : callLogs){

                    if(position == callLogs.size() - 1 && callLog != null){
                        callIds.append(callLog.getCallId());
                    }
                    else if(callLog != null){
                        callIds.append(callLog.getCallId());
                        callIds.append(",");
                    }
                    position++;
                }

        }
        Logger.debug(TAG, "markCallLogsRead callIds List: " + callIds);

        CallLogMarkAsReadResponse callLogMarkAsReadResponse = new CallLogMarkAsReadResponse();
        String url = String.format("?jid=%s&readStatus=%s&callIds=%s", persona.getJidContactMethod().getAddress(), readStatus, callIds.toString());
        GartabexRequest request = new CallLogMarkAsReadGartabexRequest(urlHelper.getCallHistoryMarkAsReadUrl() + url, "PUT", null);

        doRequestWithTicketCheck(request, callLogMarkAsReadResponse);
        Logger.debug(TAG, "markCallLogsRead callLogMarkAsReadResponse.getRawResponseBody(): " + callLogMarkAsReadResponse.getRawResponseBody()
                + ", callLogMarkAsReadResponse.getResponseCode(): " + callLogMarkAsReadResponse.getResponseCode());
    }

    /**
     * Same request as the list overload, but the comma-separated ids come from the caller
     * unchanged.
     */
    @Override
    public void markCallLogsRead(String callLogIds, Persona persona, boolean readStatus) throws GartabexAuthorizationException {
        Logger.debug(TAG, "markCallLogsRead callIds List: " + callLogIds);

        CallLogMarkAsReadResponse callLogMarkAsReadResponse = new CallLogMarkAsReadResponse();
        String url = String.format("?jid=%s&readStatus=%s&callIds=%s", persona.getJidContactMethod().getAddress(), readStatus, callLogIds);
        GartabexRequest request = new CallLogMarkAsReadGartabexRequest(urlHelper.getCallHistoryMarkAsReadUrl() + url, "PUT", null);

        doRequestWithTicketCheck(request, callLogMarkAsReadResponse);

        Logger.debug(TAG, "markCallLogsRead callLogMarkAsReadResponse.getRawResponseBody(): " + callLogMarkAsReadResponse.getRawResponseBody()
                + ", callLogMarkAsReadResponse.getResponseCode(): " + callLogMarkAsReadResponse.getResponseCode());
    }

    /**
     * Uses the same query shape as markConversationsRead, skipping null conversations, with
     * deletedStatus in place of readStatus. Returns whether urlHelper treats the status code of
     * the response object passed in as success; the value returned by doRequestWithTicketCheck is
     * not used.
     */
    @Override
    public boolean deleteConversation(List<Conversation> conversations, User user, boolean deletedStatus) throws GartabexAuthorizationException {

        List<String> conversationIds = new ArrayList<String>();
        for (Conversation c : conversations) {
            if(c != null) {
                conversationIds.add(c.getId());
            }
        }

        String url = urlHelper.appendBodyParameterToUrl(conversationIds, "conversationId");
        url = url.replace("?", "&");

        url = String.format("?jid=%s%s&deletedStatus=%s", user.getCurrentPersona().getJidContactMethod().getAddress(), url, String.valueOf(deletedStatus));

        DeleteConversationResponse deleteConversationResponse = new DeleteConversationResponse();
        GartabexRequest request = new DeleteConversationGartabexRequest(urlHelper.getDeleteConversationUrl() + url, "PUT", null);
        doRequestWithTicketCheck(request, deleteConversationResponse);

       return urlHelper.isSuccessful(deleteConversationResponse.getResponseCode());

    }

    /**
     * Same scheme as deleteConversation, applied to call logs: callId parameters, the call-history
     * delete URL, and the result read from the response object passed in.
     */
    @Override
    public boolean deleteCallLogs(List<CallLog> callLogs, User user, boolean deletedStatus)
            throws GartabexAuthorizationException {

        List<String> callIds = new ArrayList<String>();
        for (CallLog c : callLogs) {
            if (c != null) {
                callIds.add(c.getCallId());
            }
        }

        String url = urlHelper.appendBodyParameterToUrl(callIds, "callId");
        url = url.replace("?", "&");

        url = String.format("?jid=%s%s&deletedStatus=%s", 
                user.getCurrentPersona().getJidContactMethod().getAddress(), 
                url, 
                String.valueOf(deletedStatus));

        DeleteCallLogResponse deleteCallLogResponse = new DeleteCallLogResponse();
        GartabexRequest request = new DeleteCallLogGartabexRequest(
                urlHelper.getDeleteCallHistoryUrl() + url, 
                "PUT", 
                null);
        doRequestWithTicketCheck(request, deleteCallLogResponse);
        Logger.debug(TAG, "deleteCallLogs deleteCallLogResponse.getRawResponseBody(): " + deleteCallLogResponse.getRawResponseBody()
                            + ", deleteCallLogResponse.getResponseCode(): " + deleteCallLogResponse.getResponseCode());

        return urlHelper.isSuccessful(deleteCallLogResponse.getResponseCode());
    }

    /**
     * The JID goes into the query as given, without encoding.
     */
    @Override
    public GetPersonaByJidResponse requestPersonaByJid(String jid) throws GartabexAuthorizationException {
        String requestUrl = urlHelper.getFindByJidUrl() + "?jid=" + jid +
                "&projection=inline";
        GartabexRequest request = new GetPersonaGartabexRequest(requestUrl, "GET");
        return doRequestWithTicketCheck(request, new GetPersonaByJidResponse());
    }

    /**
     * The update path PATCHes an existing device identified by its selfRef. The create path POSTs
     * the whole device.
     */
    @Override
    public DeviceResponse postDevice(DeviceListResponse.Device device, boolean updateDevice) throws GartabexAuthorizationException {
        DeviceResponse response = null;
        if (updateDevice) {
            if (device.getSelfRefString() != null && device.getSelfRefString().lastIndexOf("/") != -1) {
                // The id is the last path segment with the template suffix removed:
                // "/devices/42{?projection}" yields "42". A selfRef that is null or has no "/"
                // sends nothing, and null is returned.
                String deviceId = device.getSelfRefString().substring(device.getSelfRefString().lastIndexOf("/") + 1).
                        replace("{?projection}", "");
                response = doRequestWithTicketCheck(new DeviceGartabexRequest(urlHelper.getDeviceRegistationPatchPath(deviceId),
                        "PATCH", new DeviceGartabexRequest.DevicePostOrPatch(device.getPushToken(), device.isPushEnabled(),
                        device.getAppVersion(), device.getPushTokenType(), device.getPushType())), new DeviceResponse());
                Logger.debug(TAG, "deviceResponse " + response);
            } else {
                Logger.debug(TAG, "postDevice: missing selfRef");
            }
        } else {
            response = doRequestWithTicketCheck(new DeviceGartabexRequest(urlHelper.getDeviceRegistrationUrl(),
                    "POST", new DeviceGartabexRequest.DevicePostOrPatch(device)), new DeviceResponse());
            Logger.debug(TAG, "deviceResponse " + response);
        }

        return response;
    }

    /**
     * The persona id is substituted into the URL template with String.format. Returns the device
     * array, or null when the response, its body or its data is missing.
     */
    @Override
    public DeviceListResponse.Device[] getListOfDevices(String personaId) throws GartabexAuthorizationException {
        DeviceListResponse deviceListResponse = doRequestWithTicketCheck(new DeviceListGartabexRequest(
                String.format(urlHelper.getUserDevicesUrl(), personaId), "GET"), new DeviceListResponse());
        if (deviceListResponse != null && deviceListResponse.getResponseBody()!= null &&
                deviceListResponse.getResponseBody().getData() != null) {
            return deviceListResponse.getResponseBody().getData().getDevices();
        }
        return null;
    }

    /**
     * V2 device creation POSTs the full device to a fixed URL.
     */
    @Override
    public DeviceResponse createDevice(DeviceListResponse.Device device) throws GartabexAuthorizationException {
        DeviceResponse response = doRequestWithTicketCheck(new DeviceGartabexRequest(urlHelper.getDeviceRegistrationV2CreateUrl(),
                "POST", new DeviceGartabexRequest.DevicePostOrPatch(device)), new DeviceResponse());
        return response;
    }

    /**
     * PATCHes the whole device at a URL built from the persona, device and user ids.
     */
    @Override
    public DeviceResponse updateDevice(String personaId, String userId, String deviceId,
                                       DeviceListResponse.Device device) throws GartabexAuthorizationException {
        DeviceResponse response = doRequestWithTicketCheck(new DeviceGartabexRequest(urlHelper.getDeviceRegistrationV2UpdateUrl(personaId, deviceId, userId),
                "PATCH", new DeviceGartabexRequest.DevicePostOrPatch(device)), new DeviceResponse());
        return response;
    }

    /**
     * PATCHes only the logged-out flag of the device addressed by the three ids.
     */
    @Override
    public DeviceResponse logOutDevice(String personaId, String userId, String deviceId, boolean isLoggedOut) throws GartabexAuthorizationException {
        DeviceResponse response = doRequestWithTicketCheck(new DeviceGartabexRequest(urlHelper.getDeviceLogoutUrl(personaId, userId, deviceId),
                "PATCH", new DeviceGartabexRequest.DevicePostOrPatch(isLoggedOut)), new DeviceResponse());
        return response;
    }

    /**
     * A null or empty URL sends nothing. Otherwise the persona is PATCHed with the current epoch
     * milliseconds as its last-seen time.
     */
    @Override
    public void updateCurrentPersonaLastSeen(String currentPersonaUrl) throws GartabexAuthorizationException {
        Logger.debug(TAG, "updateCurrentPersonaLastSeen, personaUrl: " + currentPersonaUrl);
        if (Util.isEmpty(currentPersonaUrl)) {
            return;
        }
        doRequestWithTicketCheck(new PatchLastSeenGartabexRequest(
                        currentPersonaUrl, "PATCH",
                        new PatchLastSeenGartabexRequest.LastSeenRequest(System.currentTimeMillis())),
                new PatchLastSeenResponse());
    }

    @Override
    public ConfigurationResponse loadConfiguration(String applicationId, String version, String deviceId)
            throws GartabexAuthorizationException {
        // The device's default locale string, such as "en_US", is sent along with the
        // configuration request.
        return doRequestWithTicketCheck(new ConfigurationGartabexRequest(urlHelper.getConfigurationUrl(applicationId, version, deviceId),
                "GET", Locale.getDefault().toString()), new ConfigurationResponse());
    }

    /**
     * -1 means no lower time bound, so all conversations are requested.
     */
    @Override
    public ConversationsResponse fetchConversationMessages(String currentPersonaUrl) throws GartabexAuthorizationException {
        return fetchConversationMessages(currentPersonaUrl, -1);
    }

    /**
     * The sync time is formatted in UTC and then URL-encoded, so 1500 ms gives
     * "1970-01-01T00:00:01.500Z" and then "1970-01-01T00%3A00%3A01.500Z". If encoding failed,
     * eventsAfter stays null and the request has no lower bound, like -1.
     */
    @Override
    public ConversationsResponse fetchConversationMessages(String currentPersonaUrl, long lastCoversationSync) throws GartabexAuthorizationException {
        String eventsAfter = null;
        if(lastCoversationSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCoversationSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        ConversationsResponse response = doRequestWithTicketCheck(new ConversationsGartabexRequest(urlHelper.getConversationUrl(currentPersonaUrl, eventsAfter),
                "GET"), new ConversationsResponse());
        return response;
    }

    @Override
    public CallLogResponse fetchCallLogs(String currentPersonaUrl) throws GartabexAuthorizationException {
        return fetchCallLogs(currentPersonaUrl, -1);
    }

    /**
     * Uses the same timestamp handling as fetchConversationMessages, applied to the call-log URL.
     * -1 or an encoding failure means no lower bound.
     */
    @Override
    public CallLogResponse fetchCallLogs(String currentPersonaUrl, long lastCallLogSync)
            throws GartabexAuthorizationException {

        String eventsAfter = null;
        if(lastCallLogSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCallLogSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        CallLogResponse response = doRequestWithTicketCheck(
                new CallLogGartabexRequest(urlHelper.getCallLogUrl(currentPersonaUrl, eventsAfter),
                        "GET"), new CallLogResponse());
        return response;
    }

    /**
     * Sent through the wrapper directly, without a ticket or retry, and the response is discarded,
     * so this never throws the authorization exception.
     */
    @Override
    public void uploadCrashReport(String url, String packageVersion, String packageVersionCode, String stackTrace) {
        networkWrapper.doRequest(new CrashGartabexRequest(url, "POST", packageVersion, packageVersionCode, stackTrace), new CrashReportResponse());
    }

    /**
     * Adds one "value" argument per contact method. Phone (PSTN) addresses are first normalised by
     * PhoneUtils to E.164, which is "+" followed by the country code and number. Then network, the
     * current service ticket and projection=inline are appended. The ticket is read here, before
     * doRequestWithTicketCheck may mint a new one.
     */
    @Override
    public MatchContactResponse matchContact(Contact contact, String referralCode) throws GartabexAuthorizationException {
        List<Pair<String, String>> arguments = new ArrayList<Pair<String, String>>();
        String address;
        for (ContactMethod contactMethod : contact.getContactMethods()) {
            if (Util.isPSTNContactMethod(contactMethod)) {
                address = PhoneUtils.getPhoneNumberE164(contactMethod.getAddress());
                arguments.add(new Pair<String, String>("value", address));
            }
            else {
                arguments.add(new Pair<String, String>("value", contactMethod.getAddress()));
            }
        }
        arguments.add(new Pair<String, String>("network", referralCode));
        arguments.add(new Pair<String, String>("ticket", ticket));
        arguments.add(new Pair<String, String>("projection", "inline"));

        String matchingUrl = urlHelper.getMatchingUrl() + urlHelper.appendBodyParameterToUrl(arguments);

        return doRequestWithTicketCheck(new SingleMatchContactGartabexRequest(matchingUrl, "GET"), new MatchContactResponse());
    }

    /**
     * The contact methods travel in the POST body, and the request is built from userId where
     * other requests take a URL from urlHelper.
     */
    @Override
    public MatchContactResponse matchContacts(String userId, List<String> contactMethods, String referralCode) throws GartabexAuthorizationException {
        GartabexRequest request = new MatchContactGartabexRequest(userId, "POST", contactMethods);
        MatchContactResponse response = new MatchContactResponse();
        response = doRequestWithTicketCheck(request, response);
        return response;
    }

    @Override
    public MatchContactResponse matchValue(String url) throws GartabexAuthorizationException {
        GartabexRequest request = new SingleMatchContactGartabexRequest(url, "GET");
        MatchContactResponse response = new MatchContactResponse();
        response = doRequestWithTicketCheck(request, response);
        return response;
    }

    /**
     * Targets the current persona as "<create-persona URL>/<persona id>" with a PATCH that carries
     * only the opt-in flag.
     */
    @Override
    public OptinResponse updateOptinSettingForUser(User user, boolean optedIn) throws GartabexAuthorizationException {
        String url = urlHelper.getCreatePersonaUrl() + "/" + user.getCurrentPersona().getId();

        GartabexRequest request = new OptinGartabexRequest(url, "PATCH", new OptinGartabexRequest.Optin(optedIn));
        OptinResponse response = new OptinResponse();
        response = doRequestWithTicketCheck(request, response);
        return response;
    }

    @Override
    public GetTptnResponse getTptnForCountry(String userId, String region, String countryCode, String state, String city, String areaCode) throws GartabexAuthorizationException {

        // Number lookup gets a 120000 ms timeout. Afterwards 15000 is written rather than any
        // earlier value, also when an exception is thrown.
        networkWrapper.setRequestTimeout(120000);

        GetTptnResponse response = null;

        try {
            // The request builds its own URL from urlHelper and the location fields passed in.
            response = doRequestWithTicketCheck(new GetTptnGartabexRequest(urlHelper, userId, region, countryCode, state, city, areaCode),
                    new GetTptnResponse());
        } finally {
            networkWrapper.setRequestTimeout(15000);
        }
        return response;
    }

    @Override
    public UpdateAvatarUrlResponse patchAvatarUrl(String url, String avatarUrl) throws GartabexAuthorizationException {
        return doRequestWithTicketCheck(new UpdateAvatarUrlGartabexRequest(url, "PATCH",
                new UpdateAvatarUrlGartabexRequest.AvatarUrl(avatarUrl)), new UpdateAvatarUrlResponse());
    }

    @Override
    public InviteResponse sendInvites(String emailList, User currentUser) throws GartabexAuthorizationException {
        GartabexRequest request = new InviteGartabexRequest(urlHelper.getInviteUrl(currentUser.getUserId()),
                "POST", emailList, true, null);
        InviteResponse inviteResponse = new InviteResponse();
        inviteResponse = doRequestWithTicketCheck(request, inviteResponse);
        return inviteResponse;
    }

    /**
     * Has three outcomes: the product array on a successful code with a body, an empty array on
     * success without a body, and null on a failing code or no response. The country is sent as
     * its ISO 3166 alpha-2 code, for example "US".
     */
    @Override
    public Product[] getProductList(
            String adid,
            final CountryCode countryCode,
            String asid,
            int androidSdkVersion,
            String touchType) throws GartabexAuthorizationException {
        GartabexRequest request = new ProductListGartabexRequest(
                urlHelper.getProductListUrl(
                        adid,
                        countryCode.getAlpha2(),
                        asid,
                        androidSdkVersion,
                        touchType),
                "GET", null, false, null);
        ProductListResponse productListResponse = new ProductListResponse();
        productListResponse = doRequestWithTicketCheck(request, productListResponse);
        if(productListResponse != null && productListResponse.getResponseBody() != null && urlHelper.isSuccessful(productListResponse.getResponseCode())) {
            return productListResponse.getResponseBody();
        }

        if(productListResponse != null && urlHelper.isSuccessful(productListResponse.getResponseCode())) {
            return new Product[0];
        }

        return null;
    }

    /**
     * A purchase is registered only while a service ticket is already held; otherwise false comes
     * back and nothing is sent. The store name is fixed to "google". True means the response
     * object passed in received a code that urlHelper counts as success.
     */
    @Override
    public boolean registerPurchase(String userId, String token, String product, String packageName) throws GartabexAuthorizationException {
        if(Util.isEmpty(ticket)) {
            return false;
        }
        RegisterPurchaseGartabexRequest registerPurchaseRequest =
                new RegisterPurchaseGartabexRequest(
                        urlHelper.getRegisterPurchaseUrl(),
                        "POST",
                        new RegisterPurchaseGartabexRequest.Purchase(
                                "google",
                                userId,
                                token,
                                product,
                                packageName),
                                true,
                                null);
        RegisterPurchaseResponse registerPurchaseResponse = new RegisterPurchaseResponse();
        doRequestWithTicketCheck(registerPurchaseRequest, registerPurchaseResponse);

        if(urlHelper.isSuccessful(registerPurchaseResponse.getResponseCode())) {
            return true;
        }

        return false;
    }

    /**
     * Follows the same ticket rule and success test as the other overload, for a purchase
     * described by country codes, amount and payment data.
     */
    @Override
    public boolean registerPurchase(String iso3CountryCode, String isoCountryCode, String amount, String countryCode, String payGarden, String appCode) throws GartabexAuthorizationException {
        if(Util.isEmpty(ticket)) {
            return false;
        }
        RegisterPurchaseGartabexRequest registerPurchaseRequest =
                new RegisterPurchaseGartabexRequest(
                        urlHelper.getRegisterPurchaseUrl(),
                        "POST",
                        new RegisterPurchaseGartabexRequest.Purchase(iso3CountryCode, isoCountryCode, amount, countryCode, payGarden, appCode),
                        true,
                        null);
        RegisterPurchaseResponse registerPurchaseResponse = new RegisterPurchaseResponse();
        doRequestWithTicketCheck(registerPurchaseRequest, registerPurchaseResponse);

        if(urlHelper.isSuccessful(registerPurchaseResponse.getResponseCode())) {
            return true;
        }

        return false;
    }

    @Override
    public UpdateNamePersonaResponse patchPersonaName(String url, UpdateNamePersonaImpl generatedPersonaName) throws GartabexAuthorizationException {
        // PATCHes the generated name to the persona URL given by the caller.
        GartabexRequest request = new UpdateNamePersonaGartabexRequest(url, "PATCH", generatedPersonaName, true, null);
        UpdateNamePersonaResponse updateNamePersonaResponse = new UpdateNamePersonaResponse();
        updateNamePersonaResponse = doRequestWithTicketCheck(request, updateNamePersonaResponse);
        return updateNamePersonaResponse;
    }

    @Override
    public UserVerifyResponse verifyAddress(VerificationValues verificationValues) throws GartabexAuthorizationException {
        // POSTs the verification values to the address-verification URL through the ticket-checked
        // path.
        GartabexRequest request = new UserVerifyGartabexRequest(urlHelper.getAddressVerification(), "POST", verificationValues, true, null);
        UserVerifyResponse userVerifyResponse = new UserVerifyResponse();
        userVerifyResponse = doRequestWithTicketCheck(request, userVerifyResponse);
        return userVerifyResponse;
    }

    @Override
    public ConfirmPhoneVerificationResponse confirmPhoneVerification(String url, String token) throws GartabexAuthorizationException {
        // The phone confirmation URL is built from the caller's URL and the token; the POST has no
        // body.
        GartabexRequest request = new UserConfirmVerificationGartabexRequest(urlHelper.getConfirmPhoneVerification(url, token),
                "POST", null, true, null);
        ConfirmPhoneVerificationResponse confirmVerificationResponse = new ConfirmPhoneVerificationResponse();
        confirmVerificationResponse = doRequestWithTicketCheck(request, confirmVerificationResponse);
        return confirmVerificationResponse;
    }

    @Override
    public ConfirmEmailVerificationResponse confirmEmailCodeVerification(String subscriberIdUrl, String token)
            throws GartabexAuthorizationException {
        // Only the token shapes the confirmation URL; subscriberIdUrl is not passed to urlHelper.
        GartabexRequest request = new UserConfirmVerificationGartabexRequest(urlHelper.getConfirmEmailCodeVerification(token),
                "POST", null, true, null);
        ConfirmEmailVerificationResponse confirmEmailVerificationResponse = new ConfirmEmailVerificationResponse();
        confirmEmailVerificationResponse = doRequestWithTicketCheck(request, confirmEmailVerificationResponse);
        return confirmEmailVerificationResponse;
    }

    @Override
    public UserVerificationsResponse requestUserVerifications(User user) throws GartabexAuthorizationException {
        // Lists the user's verifications, addressed by user id.
        GartabexRequest request = new UserVerificationsGartabexRequest(urlHelper.getUseVerifications(user.getUserId()), "GET", null, false, null);
        UserVerificationsResponse userVerificationsResponse = new UserVerificationsResponse();
        userVerificationsResponse = doRequestWithTicketCheck(request, userVerificationsResponse);
        return userVerificationsResponse;
    }

    /**
     * Rate lookups go straight through the wrapper, without a ticket or retry, so they never throw
     * the authorization exception.
     */
    @Override
    public GetLowestRateResponse getLowestRate(String toCountry, String subCategory, String fromCountry, String region) {
        GartabexRequest lowestRateRequest = new LowestRateGartabexRequest(urlHelper.getLowestRate(toCountry, subCategory, fromCountry, region), "GET", null, false, null);
        GetLowestRateResponse getLowestRateResponse = new GetLowestRateResponse();
        getLowestRateResponse = networkWrapper.doRequest(lowestRateRequest, getLowestRateResponse);
        return getLowestRateResponse;
    }

    @Override
    public RateplanLookupResponse requestRateplanLookup(
            String toCountry,
            String subCategory,
            String fromCountry,
            String region,
            String region2,
            String receiverStartsWithTelPlus) {

        // All six routing values go to urlHelper, which builds the lookup URL; the request has no
        // body.
        GartabexRequest rateLookupRequest = new RateLookupGartabexRequest(
                urlHelper.getRateplanLookup(
                        toCountry,
                        subCategory,
                        fromCountry,
                        region,
                        region2,
                        receiverStartsWithTelPlus),
                "GET",
                null,
                false,
                null);
        RateplanLookupResponse rateplanLookupResponse = new RateplanLookupResponse();
        rateplanLookupResponse = networkWrapper.doRequest(rateLookupRequest, rateplanLookupResponse);
        return rateplanLookupResponse;
    }

    @Override
    public GetAvailableLocalesResponse getAvailableLocales(String userId) throws GartabexAuthorizationException{
        // Available number locales are fetched per user id through the ticket-checked path.
        GartabexRequest userLocalesRequest = new GetAvailableLocalesGartabexRequest(urlHelper.getAvailableLocales(userId), "GET", null, false, null);
        GetAvailableLocalesResponse getAvailableLocalesResponse = new GetAvailableLocalesResponse();
        getAvailableLocalesResponse = doRequestWithTicketCheck(userLocalesRequest, getAvailableLocalesResponse);
        return getAvailableLocalesResponse;
    }

    @Override
    public GetNewTPTNByLocaleIdResponse getNewTPTNByLocaleId(String localeId, final GetNewTPTNByLocaleIdValues getNewTPTNByLocaleIdValues)
            throws GartabexAuthorizationException{
        GartabexRequest getNewTPTNByLocaleIdRequest = new GetNewTPTNByLocaleIdGartabexRequest(urlHelper.getNewTPTNByLocaleIdUrl(localeId), "POST", getNewTPTNByLocaleIdValues, false, null);
        GetNewTPTNByLocaleIdResponse getNewTPTNByLocaleIdResponse = new GetNewTPTNByLocaleIdResponse();

        // Number allocation gets a 120000 ms timeout like getTptnForCountry. The finally block
        // writes 15000 back even when the authorization exception is thrown.
        networkWrapper.setRequestTimeout(120000);
        try {
            getNewTPTNByLocaleIdResponse = doRequestWithTicketCheck(getNewTPTNByLocaleIdRequest, getNewTPTNByLocaleIdResponse);
        } finally {
            networkWrapper.setRequestTimeout(15000);
        }

        return getNewTPTNByLocaleIdResponse;
    }

    @Override
    public void configureRetryCount(int connectionFailedRetryCount) {
        // Passes the count straight to the wrapper.
        networkWrapper.setRetryCount(connectionFailedRetryCount);
    }

    @Override
    public void configureRequestTimeout(int connectionFailedRetryDuration) {
        // A timeout set here lasts until getTptnForCountry, getNewTPTNByLocaleId or redeemCode
        // writes 15000 back after their call.
        networkWrapper.setRequestTimeout(connectionFailedRetryDuration);
    }

    @Override
    public DeleteVerificationResponse deleteVerifications(String urlString) throws GartabexAuthorizationException {
        // DELETE with an empty body to a URL that urlHelper derives from urlString.
        GartabexRequest deleteVerificationsRequest = new DeleteVerificationGartabexRequest(urlHelper.getDeleteVerifications(urlString),
                "DELETE", "",true, null);
        DeleteVerificationResponse deleteVerificationResponse = new DeleteVerificationResponse();
        deleteVerificationResponse = doRequestWithTicketCheck(deleteVerificationsRequest, deleteVerificationResponse);
        return deleteVerificationResponse;
    }

    @Override
    public ResetPasswordResponse requestResetPassword(String gmail) {
        ResetPasswordResponse resetPasswordResponse = null;
        // Sent only while isNetworkConnected is true. Otherwise, or when the wrapper returns
        // nothing, the result is null. No ticket is attached.
        if(isNetworkConnected) {
            GartabexRequest resetPasswordRequest = new ResetPasswordGartabexRequest(urlHelper.getResetPassword(), "POST", gmail, null);
            resetPasswordResponse = new ResetPasswordResponse();
            resetPasswordResponse = networkWrapper.doRequest(resetPasswordRequest, resetPasswordResponse);
        }
        return resetPasswordResponse;
    }

    @Override
    public ResetPasswordResponse requestForgotPassword(String gmail) {
        ResetPasswordResponse resetPasswordResponse = null;
        // Same flow as requestResetPassword, sent to the forgot-password URL.
        if(isNetworkConnected) {
            GartabexRequest forgotPasswordRequest = new ResetPasswordGartabexRequest(urlHelper.getForgotPassword(), "POST", gmail, null);
            resetPasswordResponse = new ResetPasswordResponse();
            resetPasswordResponse = networkWrapper.doRequest(forgotPasswordRequest, resetPasswordResponse);
        }
        return resetPasswordResponse;
    }

    @Override
    public UserMatchableResponse requestUserMatchables(User user) throws GartabexAuthorizationException {
        // Lists the user's matchable addresses, addressed by user id.
        GartabexRequest request = new UserMatchableGartabexRequest(urlHelper.getAddressUserMatchable(user.getUserId()), "GET", null, false, null);
        UserMatchableResponse userMatchableResponse = new UserMatchableResponse();
        userMatchableResponse = doRequestWithTicketCheck(request, userMatchableResponse);
        return userMatchableResponse;
    }

    @Override
    public DeleteMatchableResponse deleteMatchable(String url) throws GartabexAuthorizationException {
        // Deletes the matchable at the caller's URL with an empty body.
        GartabexRequest deleteMatchableRequest = new DeleteMatchableGartabexRequest(url, "DELETE", "",true, null);
        DeleteMatchableResponse deleteMatchableResponse = new DeleteMatchableResponse();
        deleteMatchableResponse = doRequestWithTicketCheck(deleteMatchableRequest, deleteMatchableResponse);
        return deleteMatchableResponse;
    }

    /**
     * Builds the V2 ticket header: ticket "ST-1" becomes "Authorization: CASST ST-1", together
     * with a Keep-Alive connection header.
     */
    private GartabexRequest.Header[] createAuthHeader(String ticket) {

        GartabexRequest.Header[] headers = new GartabexRequest.Header[] {
                new GartabexRequest.Header("Authorization", String.format("CASST %s", ticket)),
                new GartabexRequest.Header("Connection", "Keep-Alive")
        };
        return headers;
    }

    /**
     * Added to every ticket-checked request; it repeats the Keep-Alive header that
     * createAuthHeader also sets.
     */
    private GartabexRequest.Header[] createJsonContentHeader() {

        GartabexRequest.Header[] headers = new GartabexRequest.Header[] {
                new GartabexRequest.Header("Content-Type", "application/json;charset=UTF-8"),
                new GartabexRequest.Header("Connection", "Keep-Alive")
        };
        return headers;
    }

    /**
     * Must be called after construction before recoverTickets, saveTickets or the logout handling
     * in the catch blocks can use the user service.
     */
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * With isLogout true, both tickets are cleared in memory first and nulls are written to
     * storage; otherwise the current pair is written. Storage is touched only while userService
     * reports a logged-in user with a current persona. On logout this must therefore run before
     * the user service marks the user logged out, or the stored tickets stay in place.
     */
    @Override
    public void saveTickets(boolean isLogout) {
        if(isLogout) {
            ticket = null;
            ticketGrantingTicket = null;
        }
        if (storageWrapper != null
                && userService != null
                && userService.isLoggedIn()) {
                final Persona persona = userService.getLoggedInUser().getCurrentPersona();
                if(persona != null && isLogout) {
                    if(storageWrapper != null) {
                        storageWrapper.setTicket(persona, null);
                        storageWrapper.setTicketGrantingTicket(persona, null);
                    }
                } else if(persona != null) {
                    if(storageWrapper != null) {
                        storageWrapper.setTicket(persona, ticket);
                        storageWrapper.setTicketGrantingTicket(persona, ticketGrantingTicket);
                    }
                } else {
                    Logger.debug(TAG, "Unable to set ST or TGT -- persona is null");
                }
        } else {
            Logger.debug(TAG, "Unable to set ST or TGT -- either the " +
                    "storageWrapper is null, userService is null, or user is logged out");
        }
    }

    @Override
    public ChangePasswordResponse changePassword(
            String oldPassword,
            String newPassword,
            String confirmPassword,
            User currentUser) throws GartabexAuthorizationException {

        ChangePassword changePassword = new ChangePassword(oldPassword, newPassword, confirmPassword);

        // With no current user, the id stays empty and the change-password URL is built from that
        // empty id.
        String userId = "";
        if (currentUser != null) {
            userId = currentUser.getUserId();
        }
        
        String url = urlHelper.getChangePassord(userId);

        GartabexRequest request = new ChangePasswordGartabexRequest(url, "POST", changePassword);
        ChangePasswordResponse response = null;
        response = doRequestWithTicketCheck(request, new ChangePasswordResponse());
        return response;
    }

    /**
     * Returns null when offline, or when the response is missing or its code is not a success.
     */
    @Override
    public ArrayList<TrendingGifsResponse.GifImage> getTrendingGifs(int countDecision) {
        TrendingGifsResponse giphyResponse;

        if(isNetworkConnected) {
            GartabexRequest request = new TrendingGifsGartabexRequest(
                    urlHelper.getTrendingGifsUrl(countDecision), "GET");
            giphyResponse = new TrendingGifsResponse();
            giphyResponse = networkWrapper.doRequest(request, giphyResponse);
            if (giphyResponse != null && urlHelper.isSuccessful(giphyResponse.getResponseCode())) {
                ArrayList<TrendingGifsResponse.GifImage> gifList = new ArrayList<TrendingGifsResponse.GifImage>();

                // Any exception while reading the images, such as a missing body, is logged, and
                // the list collected so far, possibly empty, is returned.
                try {
                    TrendingGifsResponse.GifImage[] gifImages = giphyResponse.getResponseBody().getGifImages();
                    for (TrendingGifsResponse.GifImage imageUrl : gifImages) {
                        gifList.add(imageUrl);
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, ex.toString());
                }
                return gifList;
            }
        }
        return null;
    }

    /**
     * Unlike getTrendingGifs, a successful code with no body or no images returns null rather than
     * an empty list.
     */
    @Override
    public ArrayList<TrendingGifsResponse.GifImage> searchGif(String query) {
        TrendingGifsResponse gifsResponse;

        if(isNetworkConnected) {
            GartabexRequest request =
                    new TrendingGifsGartabexRequest(urlHelper.getSearchGifUrl(query), "GET");
            gifsResponse = new TrendingGifsResponse();
            gifsResponse = networkWrapper.doRequest(request, gifsResponse);
            TrendingGifsResponse.GifData gifData = gifsResponse != null ? gifsResponse.getResponseBody() : null;

            if (gifData != null && urlHelper.isSuccessful(gifsResponse.getResponseCode())
                    && gifData.getGifImages() != null) {
                ArrayList<TrendingGifsResponse.GifImage> gifList = new ArrayList<TrendingGifsResponse.GifImage>();
                TrendingGifsResponse.GifImage[] gifImages = gifData.getGifImages();
                for (TrendingGifsResponse.GifImage imageUrl : gifImages) {
                    gifList.add(imageUrl);
                }
                return gifList;
            }
        }
        return null;
    }

    @Override
    public ConversationsResponse fetchPaginatedConversationMessages(
            String currentPersonaUrl,
            long lastCoversationSync,
            int offset,
            int packetSize)
            throws GartabexAuthorizationException {
        // Uses the same UTC timestamp and -1 handling as fetchConversationMessages; offset and
        // packetSize select the page.
        String eventsAfter = null;
        if (lastCoversationSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCoversationSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        ConversationsResponse response =
                doRequestWithTicketCheck(
                new ConversationsGartabexRequest(urlHelper.getConversationPaginatedUrl(currentPersonaUrl, eventsAfter, offset, packetSize),
                        "GET"),
                        new ConversationsResponse());
        return response;
    }

    @Override
    public ConversationsResponse fetchPaginatedConversationMessagesWithConversationId(String currentPersonaUrl, String conversationId, long lastCoversationSync, int packetSize) throws GartabexAuthorizationException {
        // Uses the same timestamp handling, restricted to one conversation; packetSize bounds the
        // page and there is no offset.
        String eventsAfter = null;
        if (lastCoversationSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCoversationSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        ConversationsResponse response =
                doRequestWithTicketCheck(
                        new ConversationsGartabexRequest(urlHelper.getConversationPaginatedUrlByConversationId(currentPersonaUrl, conversationId, eventsAfter, packetSize),
                                "GET"),
                        new ConversationsResponse());
        return response;
    }

    @Override
    public CallLogResponse fetchPaginatedCallLog(
            String currentPersonaUrl,
            long lastCallLogSync,
            int packetSize)
            throws GartabexAuthorizationException {

        // Uses the same timestamp handling as fetchCallLogs; packetSize bounds the page of call
        // logs.
        String eventsAfter = null;
        if (lastCallLogSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCallLogSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        CallLogResponse response = doRequestWithTicketCheck(
                new CallLogGartabexRequest(urlHelper.getCallLogPaginatedUrl(
                        currentPersonaUrl,
                        eventsAfter,
                        packetSize),
                        "GET"),
                        new CallLogResponse());
        return response;
    }

    @Override
    public CallLogResponse fetchPaginatedCallLogWithConversationId(
            String currentPersonaUrl,
            String conversationId,
            long lastCallLogSync,
            int packetSize)
            throws GartabexAuthorizationException {

        // Uses the same timestamp handling, restricted to the call logs of one conversation.
        String eventsAfter = null;
        if (lastCallLogSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCallLogSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        CallLogResponse response = doRequestWithTicketCheck(
                new CallLogGartabexRequest(urlHelper.getCallLogPaginatedUrlByConversationId(
                        currentPersonaUrl,
                        conversationId,
                        eventsAfter,
                        packetSize),
                        "GET"),
                        new CallLogResponse());
        return response;
    }

    /**
     * Works incrementally from the stored last match time. When that time is -1, or encoding
     * fails, nothing is sent and null is returned. An authorization failure logs the user out and
     * returns null.
     */
    @Override
    public TrackMatchablesResponse getTrackedMatchables(String currentPersonaUrl) {
        // get last sync timestamp
        long lastCoversationSync = storageWrapper.getLastMatchTimeStamp();
        String eventsAfter = null;
        if(lastCoversationSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                eventsAfter = URLEncoder.encode(simpleDateFormat.format(new Date(lastCoversationSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }
        String url = eventsAfter;
        if (url != null) {
            GartabexRequest request = new TrackMatchalesGartabexRequest(urlHelper.getTrackedMatchables(currentPersonaUrl, url),
                    "GET");
            TrackMatchablesResponse response = new TrackMatchablesResponse();
            try {
                response = doRequestWithTicketCheck(request, response);
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();
                userService.logout();
                response = null;
            }
            // Any non-null response, whatever its status code, stores its timestamp as the lower
            // bound for the next call.
            if (response != null) {
                // save new timestamp
                storageWrapper.saveLastMatchTimeStamp(response.getResponseTimestamp());
            }
            return response;
        }
        return null;
    }

    /**
     * On an authorization failure, the user is logged out and the empty response object created
     * here is returned instead of null.
     */
    @Override
    public TptnReclaimResponse reclaimTptn(Persona persona, Tptn whitespaceTptn) {
        GartabexRequest request = new TptnReclaimGartabexRequest(urlHelper.getReclaimTptnUrl(persona.getId(), whitespaceTptn.getId()), "POST", "");
        TptnReclaimResponse response = new TptnReclaimResponse();
        try {
            response = doRequestWithTicketCheck(request, response);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
        }
        return response;
    }

    /**
     * Mints a new service ticket for an empty service URL. With single-ticket checking this
     * becomes "gartabex"; without it, V1 sends "service=". An authorization failure logs the user
     * out instead of propagating.
     */
    @Override
    public void refreshTicket() {
        try {
            requestServiceTicket(ticketGrantingTicket, "");
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
        }
    }

    /**
     * Returns the minted ticket, null after a 503, or the previously held ticket after other
     * failures or an empty granting ticket. It returns "" when authorization failed and the user
     * was logged out. The local variable shadows the field.
     */
    @Override
    public String refreshTicketSync() {
        String ticket = "";
        try {
            ticket = requestServiceTicket(ticketGrantingTicket, "");
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
        }
        return ticket;
    }

    /**
     * On an authorization failure, the user is logged out and the empty response created on the
     * first line is returned.
     */
    @Override
    public UserAttributesResponse getUserAttributes(String currentPersonaUrl) {
        UserAttributesResponse response = new UserAttributesResponse();
        try {
            response = doRequestWithTicketCheck(new UserAttributesGartabexRequest(urlHelper.getUserAttributesUrl(currentPersonaUrl),
                    "GET"), new UserAttributesResponse());
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            userService.logout();
        }
        return response;
    }

    /**
     * Never returns null: a missing response, body, user data or balance array all give an empty
     * array. An authorization failure logs the user out when userService is set.
     */
    @Override
    public UserWithPersonasResponse.Balance[] refreshBalances(String currentPersonaUrl) {
        RefreshBalanceResponse balanceResponse = null;
        try {
            balanceResponse = doRequestWithTicketCheck(new RefreshBalanceGartabexRequest(urlHelper.getRefreshBalanceUrl(currentPersonaUrl),
                    "GET"), new RefreshBalanceResponse());
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            if(userService != null) {
                userService.logout();
            }
        }
        if(balanceResponse != null && balanceResponse.getResponseBody() != null &&
                balanceResponse.getResponseBody().getUserData() != null &&
                balanceResponse.getResponseBody().getUserData().getBalances() != null) {
            return balanceResponse.getResponseBody().getUserData().getBalances();
        } else {
            return new UserWithPersonasResponse.Balance[0];
        }
    }

    @Override
    public StickersResponse.StickersEntitlement getStickers(long lastStickerSync) {
        StickersResponse stickersResponse = null;
        String iso8601Date = "";
        // The sticker sync date has day precision in UTC, so 86400000 ms gives "1970-01-02". With
        // -1 the empty string is passed to urlHelper.
        if (lastStickerSync != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                iso8601Date = URLEncoder.encode(simpleDateFormat.format(new Date(lastStickerSync)), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
        }

        try {
            Logger.debug(TAG, "iso8601Date: " + iso8601Date);
            stickersResponse = doRequestWithTicketCheck(new StickersGartabexRequest(urlHelper.getStickersUrl(iso8601Date),
                    "GET"), new StickersResponse());
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            if(userService != null) {
                userService.logout();
            }
            stickersResponse = null;
        }
        if(stickersResponse != null) {
            Logger.debug(TAG, "stickersResponse.getResponseCode(): " + stickersResponse.getResponseCode());
        }
        // Only status 200 counts. Any other code, a missing body, or an authorization failure
        // (which also logs the user out) returns null.
        if(stickersResponse != null && stickersResponse.getResponseBody() != null &&
                stickersResponse.getResponseCode() == 200) {
            return stickersResponse.getResponseBody();
        } else {
            return null;
        }
    }

    @Override
    public void reportSwyftMediaEvent(String analytics) {
        Logger.debug(TAG, "Reporting Swyft Media Analytics Out");
        // Posted through the wrapper directly, without a ticket. It sets its own JSON content type
        // with no charset, and the result is only logged.
        GartabexRequest swyftMediaRequest = new SwyftMediaGartabexRequest(
                urlHelper.getSwyftMediaAnalyticsUrl(),
                "POST",
                true,
                analytics);
        swyftMediaRequest.addHeaders(
                new GartabexRequest.Header[]{
                        new GartabexRequest.Header("Content-Type", "application/json"),
                });
        SwyftMediaResponse swyftMediaResponse = new SwyftMediaResponse();
        swyftMediaResponse = networkWrapper.doRequest(swyftMediaRequest, swyftMediaResponse);
        Logger.debug(TAG, "swyftMediaResponse [" + swyftMediaResponse.getResponseCode() + "] body " + swyftMediaResponse.getResponseBody());
    }

    @Override
    public GetCodeStatusResponse getCodeStatus(String code)
            throws GartabexAuthorizationException {
        Logger.debug(TAG, "getCodeStatus urlHelper.getCodeTypeUrl(code): " + urlHelper.getCodeStatusUrl(code));
        // Looks up the status of a code through the ticket-checked path; the URL is built once for
        // the log line and again for the request.
        GetCodeStatusResponse codeStatusResponse = doRequestWithTicketCheck(new GetCodeStatusGartabexRequest(urlHelper.getCodeStatusUrl(code),
                "GET"), new GetCodeStatusResponse());
        return codeStatusResponse;
    }

    /**
     * The caller supplies the complete request and its timeout. The timeout is set for this call,
     * and 15000 is written back after a normal return.
     */
    @Override
    public RedeemCodeResponse redeemCode(GartabexRequest gartabexRequest, int requestTimeout)
            throws GartabexAuthorizationException {
        Logger.debug(TAG, "redeemCode");
        networkWrapper.setRequestTimeout(requestTimeout);
        RedeemCodeResponse redeemCodeResponse = null;
        redeemCodeResponse = doRequestWithTicketCheck(gartabexRequest, new RedeemCodeResponse());
        networkWrapper.setRequestTimeout(15000);
        return redeemCodeResponse;
    }

    @Override
    public DataBalanceResponse getDataBalance() throws GartabexAuthorizationException{
        Logger.debug(TAG,"fetchDataBalance");
        return doRequestWithTicketCheck(new DataBalanceGartabexRequest(urlHelper.getDataBalance(),"GET"),new DataBalanceResponse());
    }

    @Override
    public ResendCodeResponse resendCode(String email) throws GartabexAuthorizationException {
        return doRequestWithTicketCheck(new ResendCodeGartabexRequest(urlHelper.getResendCodeUrl(), "POST", email), new ResendCodeResponse());
    }

    /**
     * Game invitations POST a JSON body with the sender, recipient, game name and trace id to a
     * per-game URL.
     */
    @Override
    public InviteGameResponse inviteGameRequest(String gameId, String fromJid, String toJid, String gameName, String traceId) throws GartabexAuthorizationException {
        final InviteGameResponse response = doRequestWithTicketCheck(
                new InviteGameGartabexRequest(urlHelper.getGameInviteUrl(gameId),
                        "POST",
                        new InviteGameGartabexRequest.InviteGameBody(
                                fromJid,
                                toJid,
                                gameName,
                                traceId
                        )),
                new InviteGameResponse());
        return response;
    }

    @Override
    public AcceptGameResponse acceptGameRequest(String gameId, String fromJid, String gameName, String inviteTraceId) throws GartabexAuthorizationException {

        // Accepting a game POSTs the sender, game name and the trace id of the invitation to the
        // per-game acceptance URL.
        final AcceptGameResponse alertGameResponse = doRequestWithTicketCheck(
                new AcceptGameGartabexRequest(urlHelper.getGameAcceptanceUrl(gameId),
                        "POST",
                        new AcceptGameGartabexRequest.AcceptGameBody(
                                fromJid,
                                gameName,
                                inviteTraceId
                        )),
                new AcceptGameResponse());
        return alertGameResponse;
    }

    @Override
    public UpdateGameResponse updateGame(String gameId, String fromJid, String updateJsonBlob, String boardId)
            throws GartabexAuthorizationException {
        // Game moves PUT the sender, the JSON update blob and the board id to the per-game update
        // URL.
        final UpdateGameResponse updateGameResponse = doRequestWithTicketCheck(
                new UpdateGameGartabexRequest(urlHelper.getGameUpdateUrl(gameId),
                        "PUT",
                        new UpdateGameGartabexRequest.UpdateGameBody(
                                fromJid,
                                updateJsonBlob,
                                boardId
                        )),
                new UpdateGameResponse());
        return updateGameResponse;
    }

    @Override
    public FindGameBySessionResponse findGameBySession(String sessionId, String gameId) throws GartabexAuthorizationException {
        // Looks up a game by session and game id with a GET.
        final FindGameBySessionResponse findGameBySessionResponse =
                doRequestWithTicketCheck(
                        new FindGameBySessionGartabexRequest(urlHelper.getFindGameUrl(sessionId, gameId), "GET"),
                        new FindGameBySessionResponse());
        return findGameBySessionResponse;
    }

    @Override
    public GetGamesStatusResponse getGamesStatus(String sessionId, String jid) throws GartabexAuthorizationException {
        // Fetches game status for a session and JID with a GET.
        final GetGamesStatusResponse getGamesStatusResponse =
                doRequestWithTicketCheck(
                        new GetGamesStatusGartabexRequest(urlHelper.getGamesStatusUrl(sessionId, jid), "GET"),
                        new GetGamesStatusResponse());
        return getGamesStatusResponse;
    }

    /**
     * A conditional GET: the If-None-Match header carries the given ETag, so by HTTP rules the
     * server may answer 304 Not Modified when nothing changed. No ticket is attached, and the
     * object passed to the wrapper is returned rather than the wrapper's return value.
     */
    @Override
    public FetchEmojitonesResponse fetchEmojitones(String etagValue) {

        GartabexRequest.Header[] cacheHeader = new GartabexRequest.Header[]{new GartabexRequest.Header("If-None-Match", etagValue)};

        GartabexRequest emojitonesRequest = new FetchEmojitonesGartabexRequest(
                urlHelper.getFetchEmojitonesUrl(),
                "GET",
                null,
                false,
                cacheHeader);
        FetchEmojitonesResponse emojitonesResponse = new FetchEmojitonesResponse();
        networkWrapper.doRequest(emojitonesRequest, emojitonesResponse);
        return emojitonesResponse;
    }

    @Override
    public Response replayGame(String gameId, String updateJsonBlob)
            throws GartabexAuthorizationException {
        // A replay PUTs only the JSON blob and is parsed into UpdateGameResponse, the same type
        // used for updateGame.
        final UpdateGameResponse updateGameResponse = doRequestWithTicketCheck(
                new GameReplayGartabexRequest(urlHelper.getGameReplayUrl(gameId),
                        "PUT",
                        new GameReplayGartabexRequest.Body(
                                updateJsonBlob
                        )),
                new UpdateGameResponse());
        return updateGameResponse;
    }

    @Override
    public ProductTranslationResponse getProductListTranslations(String skuList, String adid)
            throws GartabexAuthorizationException {
        // Fetches translations for a list of SKUs, with the adid included in the URL.
        GartabexRequest request = new ProductTranslationGartabexRequest(
                urlHelper.getProductTranslationUrl(skuList, adid),
                "GET");
        ProductTranslationResponse productTranslationResponse = new ProductTranslationResponse();
        productTranslationResponse = doRequestWithTicketCheck(request, productTranslationResponse);
        return productTranslationResponse;
    }

    @Override
    public BlockContactsMethodsResponse blockContactMethods(List<ContactMethod> contactMethods, String userId) throws GartabexAuthorizationException {
        // The body is a one-element array holding all the contact methods and the user id.
        BlockContactsMethodsRequest.BlockContactMethodsRequest[] jidList = new BlockContactsMethodsRequest.BlockContactMethodsRequest[1];
        jidList[0] = new BlockContactsMethodsRequest.BlockContactMethodsRequest(contactMethods, userId);
        return doRequestWithTicketCheck(new BlockContactsMethodsRequest(urlHelper.getBlockingUrl(), "POST", jidList), new BlockContactsMethodsResponse());
    }

    @Override
    public BlockContactsMethodsResponse unblockContactMethods(List<ContactMethod> contactMethods, String userId) throws GartabexAuthorizationException {
        // Unblocking sends the same one-element body as blockContactMethods, with DELETE to the
        // same URL.
        BlockContactsMethodsRequest.BlockContactMethodsRequest[] jidList = new BlockContactsMethodsRequest.BlockContactMethodsRequest[1];
        jidList[0] = new BlockContactsMethodsRequest.BlockContactMethodsRequest(contactMethods, userId);
        return doRequestWithTicketCheck(new BlockContactsMethodsRequest(urlHelper.getBlockingUrl(), "DELETE", jidList), new BlockContactsMethodsResponse());
    }

    @Override
    public ListContactMethodsBlockedResponse getContactMethodBlocked() throws GartabexAuthorizationException {
        ListContactMethodsBlockedRequest listContactMethodsBlockedRequest = new ListContactMethodsBlockedRequest(
                urlHelper.getListBlockingUrl(),
                "GET"
        );
        ListContactMethodsBlockedResponse listContactMethodsBlockedResponse = new ListContactMethodsBlockedResponse();
        // The object passed in is returned, not the value from doRequestWithTicketCheck.
        doRequestWithTicketCheck(listContactMethodsBlockedRequest, listContactMethodsBlockedResponse);
        return listContactMethodsBlockedResponse;
    }

    @Override
    public EarningLedgerResponse requestEarningLedgerData(String jid, int startDate, int endDate) throws GartabexAuthorizationException {
        // The start and end dates are ints handed to urlHelper as they are.
        EarningLedgerResponse earningLedgerResponse = (EarningLedgerResponse)doRequestWithTicketCheck(new EarningLedgerRequest(
                urlHelper.getEarningLedgerUrl(jid, startDate, endDate), "GET"), new EarningLedgerResponse());
        return earningLedgerResponse;
    }

    @Override
    public RegisterCreditSwapResponse registerCreditSwapPurchase(String accountId, String uuid, String developerPayload) throws GartabexAuthorizationException {
        // POSTs the developer payload, account id and uuid of a credit swap through the
        // ticket-checked path.
        RegisterCreditSwapResponse registerOutTimeResponse = (RegisterCreditSwapResponse)doRequestWithTicketCheck(
                new RegisterCreditSwapRequest(urlHelper.getCreditSwapUrl(), "POST",
                new RegisterCreditSwapRequest.CreditSwapRequest(developerPayload, accountId, uuid)), new RegisterCreditSwapResponse());
        return registerOutTimeResponse;
    }

    /**
     * Afterwards doRequestWithTicketCheck returns null without sending, because it checks
     * networkWrapper. saveTickets and recoverTickets do nothing, because storage and userService
     * are null. Methods that call networkWrapper directly need a live wrapper.
     */
    @Override
    public void destroy() {
        networkWrapper = null;
        ticket = null;
        ticketGrantingTicket = null;
        storageWrapper = null;
        userService = null;
    }

    @Override
    public void networkConnected() {
        // Only requestResetPassword, requestForgotPassword, getTrendingGifs and searchGif read
        // this flag.
        isNetworkConnected = true;
    }

    @Override
    public void networkDisconnected() {
        isNetworkConnected = false;
    }


    /**
     * Builds the payment-page URL from the order id and adds each optional argument only when it
     * is non-empty: account-id, email, and platform taken from description. No request is sent.
     */
    @Override
    public String getPayGardenUrl(String orderId, String accountId, String email, String description) {
        List<Pair<String, String>> arguments = new ArrayList<Pair<String, String>>();

        if (accountId != null && accountId.length() > 0) {
            arguments.add(new Pair<String, String>("account-id", accountId));
        }

        if (email != null && email.length() > 0) {
            arguments.add(new Pair<String, String>("email", email));
        }

        if (description != null && description.length() > 0) {
            arguments.add(new Pair<String, String>("platform", description));
        }

        String baseUrl = urlHelper.getPayGardenUrl(orderId);
        baseUrl += urlHelper.appendBodyParameterToUrl(arguments, false);

        // Outside the LIVE environment, a post-back URL from urlHelper is appended as well.
        if (storageWrapper.getEnvironment() != UrlHelper.Environments.LIVE) {
            baseUrl += urlHelper.getPayGardenPostBackUrl();
        }

        return baseUrl;
    }
}
