/*
 * Keeps the signed-in account for the client: logging in by token, by email and password or from a
 * stored ticket, registering accounts, refreshing the user, balance and earning ledger, editing
 * persona name and avatar, deleting matchables, changing passwords, registering push devices and
 * logging out. Most public methods queue a Runnable on executorService that calls networkService,
 * turns the server's user record into a User through createUserWithPersonas, caches that record as
 * JSON and passes the result to handleLogin or a listener. Listener callbacks are mostly posted
 * through uiHandler. Each caught GartabexAuthorizationException ends in logout().
 * setMessageService and setContactsService must run before any login.
 */
package com.gartabex.user.impl;

import com.google.gson.Gson;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.DataSerializationFactory;
import com.gartabex.data.Matchable;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;
import com.gartabex.data.UserWithPersonaMigration;
import com.gartabex.data.Verification;
import com.gartabex.data.impl.BalanceImpl;
import com.gartabex.data.impl.ContactMethodImpl;
import com.gartabex.data.impl.EntitlementImpl;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.data.impl.MatchableImpl;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.data.impl.TptnImpl;
import com.gartabex.data.impl.UpdateNamePersonaImpl;
import com.gartabex.data.impl.UserImpl;
import com.gartabex.data.impl.VerificationImpl;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.impl.MessageServiceImpl;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.ChangePasswordResponse;
import com.gartabex.network.responses.DeleteMatchableResponse;
import com.gartabex.network.responses.DeviceListResponse;
import com.gartabex.network.responses.DeviceResponse;
import com.gartabex.network.responses.EarningLedgerResponse;
import com.gartabex.network.responses.GetUserUrlResponse;
import com.gartabex.network.responses.RegistrationResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.network.responses.TicketResponseV2;
import com.gartabex.network.responses.UpdateAvatarUrlResponse;
import com.gartabex.network.responses.UpdateNamePersonaResponse;
import com.gartabex.network.responses.UserAttributesResponse;
import com.gartabex.network.responses.UserMatchableResponse;
import com.gartabex.network.responses.UserWithPersonasResponse;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.npi.impl.GartaBexApiImpl;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserListener;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;
import com.gartabex.voice.CallingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Besides the user API it is a Destroyable and a state-change listener; of the four app-state
 * callbacks only changedToForegroundFromDelayed does work, refreshing the user and checking the
 * device registration.
 */
public class UserServiceImpl implements UserService, Destroyable, GartaBexAPI.StateChangeListener {

    private final String TAG = UserServiceImpl.class.getSimpleName();
    /**
     * Storage key for the JSON of the last user record: cacheUser writes it, restoreLoggedInUser
     * reads it back, and logout overwrites it with null so a later restore finds no user.
     */
    private static final String KEY_LOGGED_IN_USER = "com.gartabex.loggedInUser";

    /**
     * Not final because destroy clears it; logout calls its destroy, restoreLoggedInUser reads
     * storage through it, and the TPTN checks reach the user and TPTN services through it.
     */
    private GartaBexApiImpl gartaBexApi;

    /**
     * True once handleLogin or restoreLoggedInUser has built a user; logout and destroy set it
     * back to false.
     */
    private boolean isLoggedIn;
    /**
     * Copy-on-write list, so the report methods can iterate it while listeners are added or
     * removed without a lock.
     */
    private final List<AuthenticationListener> authenticationListeners;
    /**
     * Plain list guarded by synchronizing on the list itself; the register, unregister and user
     * report methods and checkDevice take that monitor before touching it.
     */
    private final List<UserListener> userListeners;
    /**
     * Replaced by handleLogin, fetchUserSync and restoreLoggedInUser, and set to null by logout
     * and destroy; the report runnables read it when they run on the UI thread.
     */
    private User loggedInUser;
    /**
     * Handlers told the outcome of changePassword; guarded by synchronizing on the list, like
     * userListeners.
     */
    private final List<BaseResponseHandler> changePasswordHandler;
    private NetworkService networkService;
    private StorageWrapper storageWrapper;
    private UIHandler uiHandler;
    private ExecutorService executorService;
    private MessageService messageService;
    private ContactsService contactsService;
    private CallingService callingService;
    private ImageLoaderService imageLoaderService;
    private NotificationHandlerWrapper notificationHandler;
    private final UrlHelper urlHelper;
    private final MvnoService mvnoService;
    private NPAnalyticsManager npAnalyticsManager;

    /**
     * Paging marker for getEarningLedger: reset to Integer.MAX_VALUE when a fetch starts at item 0
     * and set to 0 once the server's next page equals the page just requested; while it is 0,
     * later calls report a null ledger.
     */
    private int ledgerCountLeft = Integer.MAX_VALUE;

    /**
     * Used only to log balances in addBalanceToUser; cacheUser builds its own Gson.
     */
    private Gson gson = new Gson();
    /**
     * Receives the blocked contact methods after each login and each successful fetchUserSync.
     */
    private final BlockingServiceImpl blockingService;

    /**
     * Only stores collaborators and creates the three listener lists; messageService,
     * contactsService and callingService stay null until their setters run.
     */
    public UserServiceImpl(GartaBexApiImpl gartaBexApi,
                           NetworkService networkService,
                           StorageWrapper storageWrapper,
                           UIHandler uiHandler,
                           ExecutorService executorService,
                           ImageLoaderService imageLoaderService,
                           NotificationHandlerWrapper notificationHandler,
                           UrlHelper urlHelper,
                           MvnoService mvnoService, NPAnalyticsManager npAnalyticsManager,
                           BlockingServiceImpl blocking) {
        this.isLoggedIn = false;
        this.gartaBexApi = gartaBexApi;
        this.authenticationListeners = new CopyOnWriteArrayList<>();
        this.userListeners = new ArrayList<>();
        this.changePasswordHandler = new ArrayList<>();
        this.networkService = networkService;
        this.storageWrapper = storageWrapper;
        this.uiHandler = uiHandler;
        this.executorService = executorService;
        this.imageLoaderService = imageLoaderService;
        this.notificationHandler = notificationHandler;
        this.urlHelper = urlHelper;
        this.mvnoService = mvnoService;
        this.npAnalyticsManager = npAnalyticsManager;
        this.blockingService = blocking;
    }

    /**
     * Token login: on the executor it calls networkService.login, reports error code 5001 with the
     * HTTP status for a null or non-2xx reply, and otherwise builds, caches and hands the user to
     * handleLogin flagged as a registration. Example: a 401 reply gives onLoginFailed(5001, 401);
     * a null reply gives onLoginFailed(5001, 0).
     */
    @Override
    public void login(final String authenticationToken, final UserService.AuthenticationProvider authenticationProvider) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    UserWithPersonasResponse userWithPersonasResponse = null;
                    try {
                        userWithPersonasResponse = networkService.login(authenticationToken,authenticationProvider);
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        logout();
                        return;
                    }

                    // Accepts only statuses 200 through 299; the status passed on is 0 when there
                    // was no response at all.
                    if (userWithPersonasResponse == null || userWithPersonasResponse.getResponseCode() < 200 || userWithPersonasResponse.getResponseCode() >= 300) {
                        reportLoginFailed(5001, userWithPersonasResponse != null ? userWithPersonasResponse.getResponseCode() : 0);
                        return;
                    }

                    User user;

                    user = createUserWithPersonas(userWithPersonasResponse, true);
                    cacheUser(userWithPersonasResponse);

                    // The true here makes listeners receive onLoginSuccess with the registration
                    // flag set and the migration flag cleared.
                    handleLogin(user, true, false);
                }
            });
        }
    }

    /**
     * Email login: fields are validated first, then requestUserWithPersonas obtains a ticket, the
     * user URL and the user record, reporting its own failures and returning null, which is why a
     * null result here simply returns.
     */
    @Override
    public void login(final String email, final String password, final String countryCode, final String locale) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {

                    // A failed check is reported with the validator code as error code and 0 as
                    // status, before any network call.
                    int validationStatus = validateEmailLoginFields(email, password);
                    if (validationStatus != Validator.OK) {
                        reportLoginFailed(validationStatus, 0);
                        return;
                    }

                    // false marks this as a login, so failures inside go to onLoginFailed; the
                    // null URL makes it look the user URL up after the ticket is obtained.
                    UserWithPersonaMigration userWithPersonasResponse = requestUserWithPersonas(email, password, countryCode, locale, false, null);

                    if (userWithPersonasResponse == null) {
                        return;
                    }
                    Logger.debug(TAG, "userWithPersonasResponse  " + userWithPersonasResponse.isMigrated());
                    User user = createUserWithPersonas(userWithPersonasResponse.getUserWithPersonasResponse(), false);
                    cacheUser(userWithPersonasResponse.getUserWithPersonasResponse());

                    handleLogin(user, false, userWithPersonasResponse.isMigrated());
                }
            });
        }
    }

    /**
     * Maps a token response to a login error: status 400 gives code 5010, anything else including
     * a null response gives 5001; the status itself is not passed on, the listener gets 0.
     * Example: a 400 reply ends as onLoginFailed(5010, 0).
     */
    private void reportLoginFailed(Response tokenResponse) {
        int tokenResponseCode = 0;
        if (tokenResponse != null) {
            tokenResponseCode = tokenResponse.getResponseCode();
        }
        int errorCode = 5001;
        if (tokenResponseCode == 400) {
            errorCode = 5010;
        }
        reportLoginFailed(errorCode, 0);
    }

    /**
     * Returns Validator.OK when both fields pass; otherwise it returns the first failing validator code. The
     * password is checked before the user name, so a bad password hides a bad user name.
     */
    @Override
    public int validateEmailLoginFields(String email, String password) {

        int validationNumber = Validator.isPasswordValid(password);
        if (validationNumber != Validator.OK) {
            return validationNumber;
        }

        validationNumber = Validator.isUsernameValid(email);
        if (validationNumber != Validator.OK) {
            return validationNumber;
        }
        return Validator.OK;
    }

    /**
     * Resumes the last session from the stored ticket of the last persona. It returns false when a
     * collaborator is missing, the executor is shut down or no ticket is stored; it returns true
     * both when a user is already logged in and when an asynchronous login has been queued, so
     * true does not mean the login succeeded.
     */
    @Override
    public boolean loginWithPreviousPersona() {

        // destroy sets these collaborators to null, so after it this returns false without
        // touching the network.
        if (storageWrapper == null || executorService == null || networkService == null) {
            return false;
        }
        if (executorService.isShutdown()) {
            return false;
        }

        // The identifier saved by createUserWithPersonas for the current persona keys the ticket
        // lookup.
        final String lastLoggedInPersonaJid = storageWrapper.getLastLoggedInPersonaIdentifier();
        String ticketForLastLoggedInPersona = storageWrapper.getTicket(lastLoggedInPersonaJid);
        final String finalTicketForLastLoggedInPersona = ticketForLastLoggedInPersona;

        if (!Util.isEmpty(finalTicketForLastLoggedInPersona)) {

            if (isLoggedIn) {
                // Already logged in: success is reported with both flags false and no network call
                // is made.
                reportLoginSuccess(false, false);
                return true;
            } else {

                if (!executorService.isShutdown()) {
                    executorService.execute(new Runnable() {

                        @Override
                        public void run() {

                            GetUserUrlResponse userUrlResponse = null;
                            try {
                                // The stored persona identifier is used to ask the server for this
                                // user's URL.
                                userUrlResponse = networkService.requestUserUrl(lastLoggedInPersonaJid);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }
                            String userUrl = null;

                            if (userUrlResponse != null && userUrlResponse.getResponseBody() != null && userUrlResponse.getResponseBody().getData() != null && userUrlResponse.getResponseBody().getData().getSelf() != null) {
                                // The self reference is a URI template; removing the literal
                                // {?projection} suffix turns, for example, users/42{?projection}
                                // into users/42 before validation.
                                userUrl = userUrlResponse.getResponseBody().getData().getSelf().getSelfRef();
                                if (userUrl.contains("{?projection}")) {
                                    userUrl = userUrl.replace("{?projection}", "");
                                }
                            }

                            // A missing or malformed URL is reported as 5006 with the status of
                            // the URL request, or 0 when that request returned nothing.
                            if (!isValidUserUrl(userUrl)) {
                                Logger.debug(TAG, "This userUrl is not valid prevper: " + userUrl);
                                int responseCode = 0; //default for when userUrlResponse == null
                                if (userUrlResponse != null) {
                                    responseCode = userUrlResponse.getResponseCode();
                                }
                                reportLoginFailed(5006, responseCode);
                                return;
                            }

                            UserWithPersonasResponse userWithPersonasResponse = null;
                            try {
                                userWithPersonasResponse = networkService.requestUserWithPersonas(userUrl);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }

                            // A reply without at least one persona counts as failure 5005, since
                            // createUserWithPersonas walks the persona array.
                            if (userWithPersonasResponse == null || userWithPersonasResponse.getResponseBody() == null || userWithPersonasResponse.getResponseBody().getPersonas() == null || userWithPersonasResponse.getResponseBody().getPersonas().length < 1) {
                                int responseCode = 0; //default for when userWithPersonasResponse == null
                                if (userWithPersonasResponse != null) {
                                    responseCode = userWithPersonasResponse.getResponseCode();
                                }
                                reportLoginFailed(5005, responseCode);
                                return;
                            }

                            User user = createUserWithPersonas(userWithPersonasResponse, false);
                            cacheUser(userWithPersonasResponse);

                            // Resuming is neither a registration nor a migration, so both flags
                            // are false.
                            handleLogin(user, false, false);
                        }
                    });
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Tears the session down in this order: tickets saved, cached user cleared, stored app version
     * and push token reset, notifications cleared, state reset, messaging disconnected, the API
     * destroyed and listeners told. Every caught authorization error in this class ends here,
     * often on an executor thread.
     */
    @Override
    public void logout() {
        // username and jid are read only for debug logging.
        String username = null;
        String jid = null;

        if (loggedInUser != null) {
            if (loggedInUser != null && loggedInUser.getCurrentPersona() != null && loggedInUser.getCurrentPersona().getUserName() != null && loggedInUser.getCurrentPersona().getUserName().length() > 0) {
                username = loggedInUser.getCurrentPersona().getUserName();
                Logger.debug(TAG, "Logout - username: " + username);
            }
            if (loggedInUser != null && loggedInUser.getCurrentPersona() != null && loggedInUser.getCurrentPersona().getJidContactMethod() != null) {
                jid = JidUtil.getJid(loggedInUser.getCurrentPersona().getJidContactMethod());
                Logger.debug(TAG, "Logout - JID: " + jid);
            }
        } else {
            Logger.debug(TAG, "Logout - not currently logged in!");
        }

        // The argument is true here, while handleLogin passes false.
        networkService.saveTickets(true);
        storageWrapper.saveStringValue(KEY_LOGGED_IN_USER, null);        // clear the user
        // Resets the app version and push token that registerDevice and updateDevice store on
        // success.
        storageWrapper.saveAppVersion(Integer.MIN_VALUE);
        storageWrapper.saveFcmPushToken("");
        storageWrapper.setShouldShowNoBalanceAlert(true);
        notificationHandler.clearAllNotifications();
        isLoggedIn = false;
        // loggedInUser is cleared before reportLogOut, and its runnables read the field when they
        // run, so onLoggedOut normally receives null as the user.
        loggedInUser = null;
        ((MessageServiceImpl) messageService).disconnect();
        gartaBexApi.destroy();
        reportLogOut();
    }

    /**
     * Asynchronous wrapper: queues fetchUserSync on the executor with the same request token,
     * unless the executor is shut down.
     */
    @Override
    public void fetchUser(final String requestToken) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    fetchUserSync(requestToken);
                }
            });
        }

    }

    /**
     * Reloads the logged-in user from the server. It is synchronized on this service, as is
     * requestUserWithPersonas, so a fetch and a credential login run one at a time. The current
     * persona's JID address yields the user URL, that URL yields the user record, and on success
     * the user is rebuilt, cached, checked for reclaimed TPTNs and its blocked list saved before
     * onFetchUserCompleted; other outcomes except an authorization error report onFetchUserFailed
     * with the token.
     */
    @Override
    public synchronized void fetchUserSync(final String requestToken) {
        if (loggedInUser != null) {
            GetUserUrlResponse userUrlResponse = null;
            try {
                // Assumes the current persona and its JID contact method are set; only a null
                // loggedInUser is checked.
                userUrlResponse = networkService.requestUserUrl(loggedInUser.getCurrentPersona().getJidContactMethod().getAddress());
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();
                logout();
                return;
            }
            if (userUrlResponse != null && userUrlResponse.getResponseBody() != null && userUrlResponse.getResponseBody().getData() != null && userUrlResponse.getResponseBody().getData().getSelf() != null && !Util.isEmpty(userUrlResponse.getResponseBody().getData().getSelf().getSelfRef())) {

                // Unlike the other lookups this removes the template suffix without testing for it
                // first; replace leaves the string as is when the suffix is absent.
                String userUrl = userUrlResponse.getResponseBody().getData().getSelf().getSelfRef().replace("{?projection}", "");

                UserWithPersonasResponse userWithPersonasResponse = null;
                try {
                    userWithPersonasResponse = networkService.requestUserWithPersonas(userUrl);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    logout();
                    return;
                }
                if (userWithPersonasResponse != null && userWithPersonasResponse.getResponseBody() != null && urlHelper.isSuccessful(userWithPersonasResponse)) {
                    // The field is replaced directly rather than through handleLogin, so persona
                    // back-references on contact methods are not set again and the message
                    // connection is left as it is.
                    loggedInUser = createUserWithPersonas(userWithPersonasResponse, false);
                    cacheUser(userWithPersonasResponse);
                    // Runs after the field is replaced, so the TPTN check sees the fresh personas.
                    checkTptnStatus();
                    if (loggedInUser != null) {
                        Logger.debug(TAG, "loggedInUser.getBlockedContactMethods() " + loggedInUser.getBlockedContactMethods());
                        blockingService.saveBlockedList(loggedInUser.getBlockedContactMethods());
                    }
                    reportFetchUserCompleted(requestToken);
                    return;
                }
            }
            reportFetchUserFailed(requestToken);
        } else {
            reportFetchUserFailed(requestToken);
        }
    }

    /**
     * Patches the current persona's first and last name, then on success queues fetchUser so
     * listeners learn the result through onFetchUserCompleted with the same token; a failed or
     * missing reply reports onFetchUserFailed.
     */
    @Override
    public void updatePersonaName(final String firstName, final String lastName, final String requestToken) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    UpdateNamePersonaImpl body = new UpdateNamePersonaImpl(firstName, lastName);
                    // Needs a logged-in user whose current persona is a PersonaImpl; loggedInUser
                    // is not checked for null here.
                    String personaUrl = ((PersonaImpl) loggedInUser.getCurrentPersona()).getSelfUrl();

                    // the persona url is built from the persona id when the self url is null or empty
                    if ((personaUrl == null) || (personaUrl.length() == 0)) {
                        personaUrl = urlHelper.getCreatePersonaUrl() + "/" + loggedInUser.getCurrentPersona().getId();
                    }

                    UpdateNamePersonaResponse response = null;
                    try {
                        response = networkService.patchPersonaName(personaUrl, body);
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        logout();
                        return;
                    }

                    if (response != null && urlHelper.isSuccessful(response.getResponseCode())) {
                        // fetchUser queues a second task, so the refresh happens after this one
                        // finishes.
                        fetchUser(requestToken);
                    } else {
                        reportFetchUserFailed(requestToken);
                    }
                }
            });
        }
    }

    /**
     * Removes the matchable whose value equals the given phone number, ignoring case: it lists the
     * user's matchables, takes the self reference of the match, strips the template suffix and
     * sends a delete. Success calls onMatchableDeleted; a missing user, empty listing, no match or
     * failed delete all report onErrorDeletingMatchable.
     */
    @Override
    public void deleteMatchable(final String phonenumber) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    if (getLoggedInUser() == null) {
                        reportErrorDeletingMatchable();
                        return;
                    }
                    UserMatchableResponse matchablesResponse = null;
                    try {
                        matchablesResponse = networkService.requestUserMatchables(getLoggedInUser());
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        logout();
                        return;
                    }
                    String matchableUrl = "";

                    if (matchablesResponse != null && matchablesResponse.getResponseBody() != null) {
                        List<UserMatchableResponse.Matchable> matchables = matchablesResponse.getResponseBody().getMatchables().getMatchables();
                        // The loop does not stop at the first hit, so with several equal values
                        // the last one's URL is used.
                        for (UserMatchableResponse.Matchable matchable : matchables) {
                            if (matchable.getValue().equalsIgnoreCase(phonenumber)) {
                                matchableUrl = matchable.getLinks().getSelf().getReference();
                            }
                        }
                        // An empty URL means no matchable matched, which falls through to the
                        // error report.
                        if (!Util.isEmpty(matchableUrl)) {
                            if (matchableUrl.contains("{?projection}")) {
                                matchableUrl = matchableUrl.replace("{?projection}", "");
                            }
                            DeleteMatchableResponse deleteResponse = null;
                            try {
                                deleteResponse = networkService.deleteMatchable(matchableUrl);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }
                            if (deleteResponse != null && urlHelper.isSuccessful(deleteResponse.getResponseCode())) {
                                reportDeleteMatchable();
                                return;
                            }
                        }
                    }
                    // Reached for a null listing, no match, or a delete that returned nothing or
                    // failed.
                    reportErrorDeletingMatchable();
                }
            });
        }
    }

    /**
     * Checks the confirmation locally, then asks the server to change the password for the
     * logged-in user and tells every registered change-password handler the outcome.
     */
    @Override
    public void changePassword(final String currentPassword, final String newPassword, final String confirmPassword) {
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                // New password and confirmation are compared exactly before the server is
                // asked.
                if (!newPassword.equals(confirmPassword)) {
                    reportPasswordChanged(ChangePasswordResponse.ChangePassword.PASSWORD_DID_NOT_MATCH);
                    return;
                }

                ChangePasswordResponse response = null;
                try {
                    response = networkService.changePassword(currentPassword, newPassword, confirmPassword, getLoggedInUser());
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    logout();
                    return;
                }

                // A non-null reply is either successful, sent as SUCCESSFUL, or not, sent as
                // INVALID_PASSWORD; only a null reply goes out as the NETWORK failure.
                if (response != null && urlHelper.isSuccessful(response.getResponseCode())) {
                    reportPasswordChanged();
                } else if (response != null && !urlHelper.isSuccessful(response.getResponseCode())) {
                    reportPasswordChanged(ChangePasswordResponse.ChangePassword.INVALID_PASSWORD);
                } else if (response == null) {
                    reportErrorPasswordChanging();
                }
            }
        });
    }

    /**
     * Same as a delayed refresh with no delay, so no wait happens.
     */
    @Override
    public void refreshUserBalance() {
        refreshUserBalanceDelayed(0);
    }

    /**
     * Reloads the balances of the logged-in user after an optional delay in milliseconds, adds
     * them to that user and reports onFetchUserCompleted with an empty token and then
     * onUserBalanceUpdated. Nothing is reported when networkService or loggedInUser is null.
     */
    @Override
    public void refreshUserBalanceDelayed(final long delay) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    if (delay != 0) {
                        // Inside the anonymous class this is the Runnable, so the wait is on its
                        // own monitor and no other code can notify it; it ends when the delay
                        // expires or the thread is interrupted, holding an executor thread
                        // meanwhile. Example: delay 3000 blocks about three seconds.
                        synchronized (this) {
                            try {
                                wait(delay);
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }
                    }

                    if (networkService != null && loggedInUser != null) {
                        // The balances are requested by user id; a null result leaves the user
                        // unchanged but both reports still go out.
                        UserWithPersonasResponse.Balance[] balances = networkService.refreshBalances(loggedInUser.getUserId());

                        if (balances != null) {
                            addBalanceToUser(((UserImpl) loggedInUser), balances);
                        }

                        reportFetchUserCompleted("");
                        reportUserBalanceUpdated();
                    }
                }
            });
        }
    }

    /**
     * Loads one page of ten earning-ledger entries. The caller passes how many items it already
     * has, and itemCount 0 restarts paging. Listeners get the page's entries, an empty list when
     * the server reply is unsuccessful, or null once the last page was reached; a null reply
     * reports nothing.
     */
    @Override
    public void getEarningLedger(final int itemCount) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    Logger.debug(TAG, "itemCount " + itemCount);
                    //if the itemcount is zero we are starting over so start over!
                    if (itemCount == 0){
                        ledgerCountLeft = Integer.MAX_VALUE;
                    }
                    if (ledgerCountLeft > 0) {

                        EarningLedgerResponse earningLedgerResponse = null;

                        // The start date is ten years before now, formatted in US locale as
                        // year-month-day, so the query spans that whole period.
                        String format = "yyyy-MM-dd";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);

                        GregorianCalendar gregorianCalendar = new GregorianCalendar();
                        gregorianCalendar.add(Calendar.YEAR, -10);
                        String startDate = dateFormat.format(gregorianCalendar.getTime());


                        try {
                            // page index derived from the item count, ten items per page
                            int pageIndex = itemCount / 10;
                            earningLedgerResponse = networkService.requestEarningLedgerData(startDate, pageIndex, 10);

                        } catch (GartabexAuthorizationException e) {
                            Logger.error(TAG, e);
                            // There is no return here, unlike the other catch blocks; the response
                            // stays null and the null check below skips all reporting.
                            logout();
                        }

                        if (earningLedgerResponse != null) {
                            Logger.debug(TAG,"earningLedgerResponse response code " + earningLedgerResponse.getResponseCode());
                            if (urlHelper.isSuccessful(earningLedgerResponse)) {
                                Logger.debug(TAG,"body " + earningLedgerResponse.getResponseBody().toString());
                                int pageIndex = itemCount / 10;
                                // The server's next page equal to the page just fetched marks the
                                // end. Example: itemCount 20 asks for page 2; if nextPage is 2,
                                // ledgerCountLeft becomes 0 and the next call with a non-zero
                                // count reports null.
                                if (pageIndex == earningLedgerResponse.getResponseBody().getNextPage()) {
                                    ledgerCountLeft = 0;
                                }
                                reportLedgerUpdated(earningLedgerResponse.getResponseBody().getBalanceLedger());
                            } else {
                                // A failed reply still reports, with an empty list, so listeners
                                // hear back.
                                reportLedgerUpdated(new ArrayList<EarningLedgerResponse.BalanceLedger>());
                            }
                        }
                    } else {
                        reportLedgerUpdated(null);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the logged-in user from the cached JSON without any network call. The JSON is read
     * through the API's storage, parsed into a user record, wrapped in a response object that
     * carries no status, and passed to createUserWithPersonas, which needs contactsService. Unlike
     * handleLogin it does not connect messaging or notify listeners.
     */
    public void restoreLoggedInUser() {

        //read the cached string
        final String cachedUser = gartaBexApi.getStorage().getStringValue(KEY_LOGGED_IN_USER);


        if (cachedUser != null) {
            UserWithPersonasResponse.User cached = DataSerializationFactory.getFactory(
                    DataSerializationFactory.SerializationFramework.GSON)
                    .toObject(UserWithPersonasResponse.User.class, cachedUser);

            // A null parse result returns here without changing isLoggedIn.
            if (cached == null) {
                Logger.debug(TAG, "restoreLoggedInUser(): no previous user present");
                return;
            }

            UserWithPersonasResponse response = new UserWithPersonasResponse();

            //set the body as the cached object
            response.setResponseBody(cached);

            //create the user implemantation using the createUserWithPersonas method
            User user = createUserWithPersonas(response, false);

            loggedInUser = user;
            if (loggedInUser != null) {
                isLoggedIn = true;
            }
        } else {
            // No cached string means no stored session, so the flag is cleared.
            isLoggedIn = false;
        }
    }

    /**
     * The parameter shadows the field, so this.loggedInUser is the stored user and the plain name
     * the argument. For a non-null user it stores it, points each contact method of the current
     * persona back at that persona, saves tickets, connects messaging if not yet connected using
     * the ticket for the persona's JID address, saves the blocked list, fetches the MVNO data
     * balance when entitled, then reports success; a null user reports 5005.
     */
    private void handleLogin(User loggedInUser, boolean wasThereUserRegistration, boolean wasUserMigrated) {
        isLoggedIn = (loggedInUser != null);

        if (isLoggedIn) {
            this.loggedInUser = loggedInUser;
            addPersonaReferenceToContactMethods(this.loggedInUser.getCurrentPersona().getContactMethods(),
                    this.loggedInUser.getCurrentPersona());
            networkService.saveTickets(false);
            // Connects only when not already connected, so repeated logins reuse the open
            // connection; messageService must already be set.
            if (!((MessageServiceImpl) messageService).isConnected()) {
                Logger.debug("GartaBexApi", "Starting connection to message service");
                ((MessageServiceImpl) messageService).connect(this.loggedInUser.getCurrentPersona(),
                        storageWrapper.getTicket(getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress()));
            }
            blockingService.saveBlockedList(loggedInUser.getBlockedContactMethods());
            // The MVNO data balance is fetched only for users holding that entitlement.
            if (EntitlementUtil.hasMVNOEntitlement(this.loggedInUser)) {
                mvnoService.fetchDataBalance();
            }
            reportLoginSuccess(wasThereUserRegistration, wasUserMigrated);
        } else {
            reportLoginFailed(5005, 0);
        }
    }

    /**
     * Plain pass-through to networkService.
     */
    private UserAttributesResponse getUserAttributes(String userAttributesUrl) {
        return networkService.getUserAttributes(userAttributesUrl);
    }

    /**
     * @param deviceList DeviceListResponse with the existing devices, might be null
     * @param search DeviceListResponse to search for
     * @return device if the search returns the same Device ID and Adroid Model type from deviceList
     */
    private DeviceListResponse.Device containsDevice(DeviceListResponse.Device[] deviceList, DeviceListResponse.Device search) {
        if (deviceList != null) {
            for (DeviceListResponse.Device tmp : deviceList){
                // Both the device id and the model must match, ignoring case; null entries and
                // entries without id or model are skipped, and the first match is returned.
                if (tmp != null && tmp.getDeviceID() != null
                        && tmp.getDeviceID().equalsIgnoreCase(search.getDeviceID())
                        && tmp.getModel() != null
                        && tmp.getModel().equalsIgnoreCase(search.getModel())){
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * @param deviceList DeviceListResponse with the existing devices, might be null
     * @param deviceID to search for
     * @return device if the search returns the same Device ID from deviceList
     */
    private DeviceListResponse.Device containsDevice(DeviceListResponse.Device[] deviceList, String deviceID) {
        if (deviceList != null) {
            for (DeviceListResponse.Device tmp : deviceList){
                // Matches on device id alone, ignoring case; the first hit wins and null entries
                // are skipped.
                if (tmp != null && tmp.getDeviceID() != null && tmp.getDeviceID().equalsIgnoreCase(deviceID)){
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Takes the push-enabled flag from storage and delegates to the seven-argument builder.
     */
    private DeviceListResponse.Device generateDevice(User loggedInUser, String appName, String appVersionName, String pushToken,
                                                     String pushTokenType, String platform){
        return generateDevice(loggedInUser, appName, appVersionName, pushToken, pushTokenType, platform,
                storageWrapper.isPushEnabled());
    }

        /**
         * Fills a device from the arguments and storage: the model, push type and device id come
         * from storageWrapper, the id keyed by the current persona, and the user reference is the
         * create-user URL, a slash and the user id, so user id 42 gives that URL ending in /42.
         */
        private DeviceListResponse.Device generateDevice(User loggedInUser, String appName, String appVersionName, String pushToken,
                String pushTokenType, String platform, boolean isPushEnabled) {
        // add the appropriate information to the DeviceResponse.Device object
            return new DeviceListResponse.Device(
                    appName,
                    appVersionName,
                    storageWrapper.getDeviceModel(),
                    isPushEnabled,
                    pushToken,
                    storageWrapper.getDeviceId(loggedInUser.getCurrentPersona()),
                    //TODO:  this may need to change to include the persona id also
                    urlHelper.getCreateUserUrl() + "/" + loggedInUser.getUserId(),
                    pushTokenType,
                    platform,
                    storageWrapper.getPushType()
            );
        }

    /**
     * Same fields as the seven-argument builder plus the OS version; the V2 register and update
     * paths use it.
     */
    private DeviceListResponse.Device generateDevice(User loggedInUser, String appName, String appVersionName, String pushToken,
            String pushTokenType, String platform, boolean isPushEnabled, String androidOSVersion) {
        // add the appropriate information to the DeviceResponse.Device object
        return new DeviceListResponse.Device(
                appName,
                appVersionName,
                storageWrapper.getDeviceModel(),
                isPushEnabled,
                pushToken,
                storageWrapper.getDeviceId(loggedInUser.getCurrentPersona()),
                //TODO:  this may need to change to include the persona id also
                urlHelper.getCreateUserUrl() + "/" + loggedInUser.getUserId(),
                pushTokenType,
                platform,
                storageWrapper.getPushType(),
                androidOSVersion
        );
    }

    /**
     * Sets the persona on each non-null contact method; each element is cast to ContactMethodImpl,
     * and a null list is ignored.
     */
    private void addPersonaReferenceToContactMethods(List<ContactMethod> contactMethods, Persona currentPersona) {
        if (contactMethods != null) {
            for (ContactMethod contactMethod : contactMethods) {
                if (contactMethod != null) {
                    ((ContactMethodImpl) contactMethod).setPersona(currentPersona);
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. It builds this device, lists the user's devices on the server,
     * and either updates the matching one (same id and model) or creates a new one. The push token
     * is saved to storage after the request whatever the outcome, and the app version is saved on
     * 200 through 205 or on 409.
     */
    @Override
    public void registerDevice(User loggedInUser, String appName, int appVersionNumber, String appVersionName,
                               String pushToken, String pushTokenType, String platform) {

        DeviceListResponse.Device device;
        DeviceListResponse.Device networkDevice;
        DeviceResponse deviceResponse = null;

        // add the appropriate information to the DeviceResponse.Device object
        device = generateDevice(loggedInUser, appName, appVersionName, pushToken, pushTokenType, platform);

        //request a list of devices this user belongs to
        DeviceListResponse.Device[] devices;

        try {
            devices = networkService.getListOfDevices(loggedInUser.getUserId());
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return;
        }

        // The assignment inside the condition keeps the matched server device for the comparison
        // below.
        if ((devices != null) && (networkDevice = containsDevice(devices, device)) != null) {

            Logger.debug(TAG, "PATCH devices, generateDevice " + device.getPushToken() + "  " + device.isPushEnabled());
            Logger.debug(TAG, "PATCH devices, networkDevice " + networkDevice.getPushToken() + "  " + networkDevice.isPushEnabled() + " " + networkDevice.getPushType());

            //we update the device if the tokens, the pushType or the push enabled flag are different
            if (!(device.getPushToken().equalsIgnoreCase(networkDevice.getPushToken())) ||
                    (networkDevice.getPushType() != storageWrapper.getPushType()) || (device.isPushEnabled() != networkDevice.isPushEnabled())) {
                // Copying the server's self reference tells postDevice which device to update.
                device.setSelfRef(networkDevice.getSelfRef());
                //this will update the corresponding device on the server
                try {
                    deviceResponse = networkService.postDevice(device, true);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    logout();
                    return;
                }
            }
        } else {
            //this will create a new device since none of the devices on the server have the corresponding device id
            try {
                deviceResponse = networkService.postDevice(device, false);
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();
                logout();
                return;
            }
        }

        // Saved even when nothing was sent or the request failed; only an authorization error
        // returns earlier.
        storageWrapper.saveFcmPushToken(pushToken);


        if (deviceResponse != null && deviceResponse.getResponseCode() >= 200 && deviceResponse.getResponseCode() <= 205) {

            Logger.debug(TAG, "registerDevice -> device successfully registered for push notifications");

            storageWrapper.saveAppVersion(appVersionNumber);

        } else if (deviceResponse != null && deviceResponse.getResponseCode() == 409) {
            Logger.debug(TAG, "registerDevice -> encountered a conflict when registering this device with the platform");
            storageWrapper.saveAppVersion(appVersionNumber);
        }
    }


    /**
     * V2 registration: sends the device with the OS version straight to createDevice without
     * listing existing devices. Only a 200 through 205 reply saves the push token and app version;
     * 400 and higher statuses are only logged, and other statuses or a null reply do nothing.
     */
    @Override
    public void registerDevice(User loggedInUser,
                               String appName,
                               int appVersionNumber,
                               String appVersionName,
                               String pushToken,
                               String pushTokenType,
                               String platform,
                               String androidOSVersion) {
        Logger.debug(TAG, "*********registerDevice*********");
        Logger.debug(TAG, "appName: " + appName);
        Logger.debug(TAG, "appVersionNumber: " + appVersionNumber);
        Logger.debug(TAG, "appVersion: " + appVersionName);
        Logger.debug(TAG, "pushToken: " + pushToken);
        Logger.debug(TAG, "pushTokenType: " + pushTokenType);
        Logger.debug(TAG, "platform: " + platform);
        Logger.debug(TAG, "androidOSVersion: " + androidOSVersion);
        Logger.debug(TAG, "*********************************");
        DeviceListResponse.Device generatedDevice;
        DeviceResponse deviceResponse;

        // add the appropriate information to the DeviceResponse.Device object
        generatedDevice = generateDevice(loggedInUser, appName, appVersionName, pushToken, pushTokenType, platform,
                storageWrapper.isPushEnabled(), androidOSVersion);

        try {
            deviceResponse = networkService.createDevice(generatedDevice);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return;
        }


        if (deviceResponse != null && deviceResponse.getResponseCode() >= 200 && deviceResponse.getResponseCode() <= 205) {
            Logger.debug(TAG, "registerDevice V2 -> device successfully registered for push notifications");
            storageWrapper.saveFcmPushToken(pushToken);
            storageWrapper.saveAppVersion(appVersionNumber);

        } else if(deviceResponse != null && deviceResponse.getResponseCode() == 400){
            Logger.debug(TAG, "registerDevice V2 -> encountered a conflict when registering this device with the platform");
        }  else if(deviceResponse != null && deviceResponse.getResponseCode() > 400){
            Logger.debug(TAG, "registerDevice V2 -> error, deviceResponse.getResponseCode(): " + deviceResponse.getResponseCode());
        }
    }

    /**
     * Logs this device out on the server for the current persona, passing the inverse of
     * pushEnabled. It takes persona, user and device ids from the loggedInUser field and does
     * nothing, not even a report, when no user is logged in.
     */
    @Override
    public void logoutDevice(final User user, final String appName, final String pushTokenType, final boolean pushEnabled) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (loggedInUser != null) {

                        DeviceResponse response;

                        try {
                            response = networkService.logOutDevice(loggedInUser.getCurrentPersona().getId(), loggedInUser.getUserId(), storageWrapper.getDeviceId(loggedInUser.getCurrentPersona()), !pushEnabled);

                            // A null reply gets one retry after a synchronous ticket refresh; a
                            // second null is reported as failure with status 0.
                            if (response == null) {
                                // refresh the ticket and retry logging out the device
                                networkService.refreshTicketSync();
                                response = networkService.logOutDevice(loggedInUser.getCurrentPersona().getId(), loggedInUser.getUserId(), storageWrapper.getDeviceId(loggedInUser.getCurrentPersona()), !pushEnabled);
                            }
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            logout();
                            return;
                        }

                        // Statuses 200 through 205 count as success, as in the other device
                        // methods.
                        if (response != null && response.getResponseCode() >= 200 && response.getResponseCode() <= 205) {
                            Logger.debug(TAG, "logoutDevice V2 -> success");
                            reportUserDeviceUpdateComplete();
                        } else {
                            Logger.debug(TAG, "logoutDevice V2 -> Failure");
                            reportUserDeviceUpdateFailed(response != null ? response.getResponseCode() : 0);
                        }
                    }
                }

            });
        }
    }

    /**
     * Updates every server device matching this device's id and model with the given push
     * settings, or creates one when none match, then reports complete or failed. Unlike the short
     * overload it builds the device from the user argument and lists devices for that user.
     */
    @Override
    public void logoutDevice(final User user, final String appName, final int appVersionNumber,
                             final String appVersionName, final String pushToken, final String pushTokenType,
                             final String platform, final boolean pushEnabled) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (loggedInUser != null) {

                        DeviceListResponse.Device deviceToSend;
                        DeviceResponse response = null;

                        // add the appropriate information to the DeviceResponse.Device object
                        deviceToSend = generateDevice(user, appName, appVersionName, pushToken, pushTokenType, platform, pushEnabled);

                        DeviceListResponse.Device[] devices;

                        try {
                            devices = networkService.getListOfDevices(user.getUserId());
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            logout();
                            return;
                        }

                        List<DeviceListResponse.Device> matchDevices = findAllMatchedDevices(devices, deviceToSend);

                        if (!matchDevices.isEmpty()){
                            for (DeviceListResponse.Device device : matchDevices){
                                DeviceResponse newResponse = null;

                                Logger.debug(TAG , "device to Update " + device);
                                deviceToSend.setSelfRef(device.getSelfRef());
                                try {
                                    newResponse = networkService.postDevice(deviceToSend, true);
                                } catch (GartabexAuthorizationException e) {
                                    e.printStackTrace();
                                    logout();
                                    return;
                                }

                                // response keeps the last successful update, so one success among
                                // several matches is enough. Example: three matches where the
                                // second succeeds and the third fails still report complete.
                                if (newResponse != null &&
                                        newResponse.getResponseCode() >= 200 &&
                                        newResponse.getResponseCode() <= 205) {
                                    // keep the response if any one of these devices succeeds
                                    response = newResponse;
                                }
                            }
                        } else {
                            try {
                                response = networkService.postDevice(deviceToSend, false);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }

                        }

                        // With matches, response is null unless one update succeeded, so a full
                        // failure reports status 0; on the create path the create's own status is
                        // reported.
                        if (response != null && response.getResponseCode() >= 200 && response.getResponseCode() <= 205) {
                            Logger.debug(TAG, "updateDevice -> success");
                            reportUserDeviceUpdateComplete();
                        } else {
                            reportUserDeviceUpdateFailed(response != null ? response.getResponseCode() : 0);
                        }
                    }
                }

            });
        }
    }

    /**
     * Like containsDevice with a device, but collects every match instead of the first; returns an
     * empty list when deviceList is null or nothing matches.
     */
    private List<DeviceListResponse.Device> findAllMatchedDevices(DeviceListResponse.Device[] deviceList, DeviceListResponse.Device search){
        List<DeviceListResponse.Device> ret = new ArrayList<>();
        if (deviceList != null) {
            for (DeviceListResponse.Device tmp : deviceList){
                if (tmp != null && tmp.getDeviceID() != null
                        && tmp.getDeviceID().equalsIgnoreCase(search.getDeviceID())
                        && tmp.getModel() != null
                        && tmp.getModel().equalsIgnoreCase(search.getModel())){
                    ret.add(tmp);
                }
            }
        }
        return ret;
    }


    /**
     * V2 update: sends the device, with push enabled read from storage, to
     * networkService.updateDevice addressed by the current persona id, user id and stored device
     * id. Success saves the push token and app version and reports complete; otherwise the status,
     * or 0 for no reply, is reported. The device content comes from the user argument while the
     * addressing ids come from loggedInUser.
     */
    @Override
        public void updateDevice(final User user,
                                 final String appName,
                                 final int appVersionNumber,
                                 final String appVersionName,
                                 final String pushToken,
                                 final String pushTokenType,
                                 final String platform,
                                 final String androidOSVersion) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (loggedInUser != null) {
                        Logger.debug(TAG, "*********updateDevice*********");
                        Logger.debug(TAG, "appName: " + appName);
                        Logger.debug(TAG, "appVersionNumber: " + appVersionNumber);
                        Logger.debug(TAG, "appVersion: " + appVersionName);
                        Logger.debug(TAG, "pushToken: " + pushToken);
                        Logger.debug(TAG, "pushTokenType: " + pushTokenType);
                        Logger.debug(TAG, "platform: " + platform);
                        Logger.debug(TAG, "androidOSVersion: " + androidOSVersion);
                        Logger.debug(TAG, "*********************************");

                        DeviceListResponse.Device deviceToSend;
                        DeviceResponse response;

                        // add the appropriate information to the DeviceResponse.Device object
                        deviceToSend = generateDevice(user, appName, appVersionName, pushToken, pushTokenType, platform,
                                storageWrapper.isPushEnabled(), androidOSVersion);

                        try {
                            response = networkService.updateDevice(loggedInUser.getCurrentPersona().getId(), loggedInUser.getUserId(), storageWrapper.getDeviceId(loggedInUser.getCurrentPersona()), deviceToSend);
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            logout();
                            return;
                        }

                        if (response != null && response.getResponseCode() >= 200 && response.getResponseCode() <= 205) {
                            Logger.debug(TAG, "updateDevice V2 -> success");
                            storageWrapper.saveFcmPushToken(pushToken);
                            storageWrapper.saveAppVersion(appVersionNumber);
                            reportUserDeviceUpdateComplete();
                        } else {
                            Logger.debug(TAG, "updateDevice V2 -> failure");
                            reportUserDeviceUpdateFailed(response != null ? response.getResponseCode() : 0);
                        }

                    }
                }

            });
        }
    }

    /**
     * Lists the user's devices, updates the first one matching id and model or creates a new
     * device, and reports the result; unlike the V2 path it does not save the push token or app
     * version.
     */
    @Override
    public void updateDevice(final User user,
                             final String appName,
                             final int appVersionNumber,
                             final String appVersionName,
                             final String pushToken,
                             final String pushTokenType,
                             final String platform,
                             final boolean pushEnabled) {

        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (loggedInUser != null) {

                        DeviceListResponse.Device deviceToSend;
                        DeviceListResponse.Device matchDevice;

                        DeviceResponse response;

                        // add the appropriate information to the DeviceResponse.Device object
                        deviceToSend = generateDevice(user, appName, appVersionName, pushToken,
                                pushTokenType, platform, pushEnabled);

                        DeviceListResponse.Device[] devices;

                        try {
                            devices = networkService.getListOfDevices(user.getUserId());
                        } catch (GartabexAuthorizationException e) {
                            e.printStackTrace();
                            logout();
                            return;
                        }

                        if ((devices != null) && (matchDevice = containsDevice(devices, deviceToSend)) != null) {
                            deviceToSend.setSelfRef(matchDevice.getSelfRef());
                            try {
                                response = networkService.postDevice(deviceToSend, true);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }

                        } else {
                            try {
                                response = networkService.postDevice(deviceToSend, false);
                            } catch (GartabexAuthorizationException e) {
                                e.printStackTrace();
                                logout();
                                return;
                            }

                        }

                        if (response != null && response.getResponseCode() >= 200 && response.getResponseCode() <= 205) {
                            Logger.debug(TAG, "updateDevice -> success");
                            reportUserDeviceUpdateComplete();
                        } else {
                            reportUserDeviceUpdateFailed(response != null ? response.getResponseCode() : 0);
                        }
                    }
                }

            });
        }
    }
    /**
     * Verifies that the existing android ID exists on the server
     *
     */
    private void checkDevice(){
        // An empty id and an empty array are the defaults when storage, user or network are
        // missing; the empty array then matches nothing, so listeners are told the device is
        // deregistered.
        String androidId = "";
        DeviceListResponse.Device[] devices = new DeviceListResponse.Device[0];

        if (storageWrapper != null & loggedInUser != null) {
            androidId = storageWrapper.getDeviceId(loggedInUser.getCurrentPersona());
        }
        try {
            if (networkService != null && loggedInUser != null) {
                devices = networkService.getListOfDevices(loggedInUser.getUserId());
            }
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return;
        }

        // Three outcomes: a matching device with no push token clears the stored token and
        // notifies; a matching device with a token does nothing; no match or a null list notifies
        // without clearing the token.
        if (devices != null) {
            DeviceListResponse.Device device = containsDevice(devices, androidId);

            if (device != null) {
                if (device.getPushToken() == null || device.getPushToken().length() == 0) {
                    storageWrapper.saveFcmPushToken(null);
                    // These callbacks run directly on the calling thread, not through uiHandler
                    // like the report methods.
                    synchronized (userListeners) {
                        for (UserListener userListener : userListeners) {
                            userListener.onDeviceDeregistered();
                        }
                    }
                }
            } else {
                synchronized (userListeners) {
                    for (UserListener userListener : userListeners) {
                        userListener.onDeviceDeregistered();
                    }
                }
            }
        } else {
            synchronized (userListeners) {
                for (UserListener userListener : userListeners) {
                    userListener.onDeviceDeregistered();
                }
            }
        }
    }

    /**
     * Registers an account and then logs it in. After a password check it posts the registration;
     * a Location header starts the login with the returned credential and that URL. With no
     * header, 400 reports 5011, 409 logs in with the given email and password, any other status
     * reports 5012 with it, and no reply reports 5012 with 0.
     */
    @Override
    public void registerUser(final String email, final String password, final String countryCode, final String locale, final boolean isOptIn, final String packageName) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {

                    // Only the password is validated here, not the email; a failure is reported
                    // with status -1.
                    int passwordValidationStatus = Validator.isPasswordValid(password);
                    if (passwordValidationStatus != Validator.OK) {
                        reportRegisterUserFailed(passwordValidationStatus, -1);
                        return;
                    }

                    RegistrationResponse registrationResponse = null;
                    try {
                        // The password is sent twice, as password and confirmation, and the fourth
                        // argument is null.
                        registrationResponse = networkService.register(email, password, password, null, isOptIn, packageName);
                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        logout();
                        return;
                    }

                    if (registrationResponse != null && !Util.isEmpty(registrationResponse.getHeaderLocation())) {

                        UserWithPersonaMigration userWithPersonasResponse = null;
                        String userUrl = registrationResponse.getHeaderLocation();
                        Logger.debug(TAG, "Authentication header - " + userUrl);

                        // make sure the user url carries the projection parameter
                        if (!userUrl.contains("projection")) {
                            if (userUrl.contains("?")) {
                                userUrl = userUrl + "&projection=inline";
                            } else {
                                userUrl = userUrl + "?projection=inline";
                            }
                        }


                        // Logs in with the credential returned by the server rather than the email
                        // typed in.
                        String userName = registrationResponse.getUserCredential();
                        userWithPersonasResponse = requestUserWithPersonas(userName, password, countryCode, locale, true, userUrl);

                        if (userWithPersonasResponse != null) {
                            User user = createUserWithPersonas(userWithPersonasResponse.getUserWithPersonasResponse(), true);
                            cacheUser(userWithPersonasResponse.getUserWithPersonasResponse());

                            if (user != null) {
                                // Registration success is reported before handleLogin, so
                                // listeners see onRegistrationSuccess ahead of onLoginSuccess.
                                reportRegisterUserSuccess();
                                handleLogin(user, true, userWithPersonasResponse.isMigrated());
                            }
                        } else {
                            // requestUserWithPersonas has already reported its own registration
                            // failure by the time it returns null, so this 5002 report comes in
                            // addition, carrying the registration status.
                            reportRegisterUserFailed(5002, registrationResponse.getResponseCode());
                        }
                    } else {
                        if (registrationResponse != null) {
                            int responseCode = registrationResponse.getResponseCode();
                            if (responseCode == 400) {
                                reportRegisterUserFailed(5011, 400);
                            } else if (responseCode == 409) {
                                UserWithPersonaMigration userWithPersonasResponse;
                                // A 409 is treated as an existing account: the typed email and
                                // password are used to log in, with failures reported as
                                // registration failures.
                                userWithPersonasResponse = requestUserWithPersonas(email, password, countryCode, locale, true, null);
                                if (userWithPersonasResponse != null) {
                                    Logger.debug(TAG, "userWithPersonasResponse  " + userWithPersonasResponse.isMigrated());
                                    User user = createUserWithPersonas(userWithPersonasResponse.getUserWithPersonasResponse(), false);
                                    cacheUser(userWithPersonasResponse.getUserWithPersonasResponse());

                                    if (user != null) {
                                        reportRegisterUserSuccess();
                                        handleLogin(user, true, userWithPersonasResponse.isMigrated());
                                    }
                                }
                            } else {
                                reportRegisterUserFailed(5012, registrationResponse.getResponseCode());
                            }
                        } else {
                            reportRegisterUserFailed(5012, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Credential login chain shared by email login and registration: get a granting ticket, pick
     * the user URL (given or looked up), then fetch the user record with the same credentials.
     * Each failed step reports through onLoginFailed or onRegistrationFailed according to
     * isRegistration and returns null; the result wraps the reply with a migration flag of false.
     * It is synchronized on this service together with fetchUserSync.
     */
    private synchronized UserWithPersonaMigration requestUserWithPersonas(String userName, String password, String countryCode, String locale, boolean isRegistration, String userUrl) {
        Logger.debug(TAG,"requestUserWithPersonas start");
        // A null user name logs the session out rather than reporting a failure.
        if (userName == null) {
            Logger.debug(TAG, "Username is somehow null");
            logout();
            return null;
        }

        Response newVersionTicketResponse = null;
        try {
            newVersionTicketResponse = networkService.requestGrantingTicket(userName, password);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return null;
        }

        Logger.debug(TAG,"requestUserWithPersonas middle 3");

        String userTicket = null;
        // The ticket comes from the V2 response body when the newer ticket version is enabled,
        // otherwise from the Location header; the cast expects the network layer to return a
        // TicketResponseV2 in that mode.
        if (urlHelper.useNewTgtVersion()) {

            if (newVersionTicketResponse != null && newVersionTicketResponse.getResponseBody() != null) {
                userTicket = ((TicketResponseV2) newVersionTicketResponse).getResponseBody().getTicket();
            }
        } else {
            if (newVersionTicketResponse != null) {
                userTicket = newVersionTicketResponse.getHeaderLocation();
            }

        }

        // A 403 is reported as 5013 through onLoginFailed even during registration, and is checked
        // before the empty-ticket case, so a 403 is not reported as 5010.
        if (newVersionTicketResponse != null && newVersionTicketResponse.getResponseCode() == 403) {
                reportLoginFailed(5013, newVersionTicketResponse.getResponseCode());
                return null;
        }

        if (newVersionTicketResponse != null && newVersionTicketResponse.getResponseCode() == 503) {
            // A 503 only logs an analytics event and processing continues; with no ticket it then
            // ends as 5010 with status 503.
            npAnalyticsManager.getNpAnalyticsWrapper().buildLogEvent("casOutageCodeReceived", null);
        }
        // Example: a 401 reply without a ticket during login yields onLoginFailed(5010, 401);
        // during registration the same goes to onRegistrationFailed.
        if (Util.isEmpty(userTicket)) {
            if (!isRegistration) {
                reportLoginFailed(5010, newVersionTicketResponse != null ? newVersionTicketResponse.getResponseCode() : 0);
            } else {
                reportRegisterUserFailed(5010, newVersionTicketResponse != null ? newVersionTicketResponse.getResponseCode() : 0);
            }
            return null;
        }
        Logger.debug(TAG,"requestUserWithPersonas middle 1");
        //ok we have the ticket now....
        //lets request the user url for the get user with personas
        GetUserUrlResponse userUrlResponse = null;
        if (userUrl == null) {

            try {
                // With no URL supplied, the URL is looked up by passing null as the identifier,
                // and the template suffix is stripped as in loginWithPreviousPersona.
                userUrlResponse = networkService.requestUserUrl(null);
            } catch (GartabexAuthorizationException e) {
                e.printStackTrace();
                logout();
                return null;
            }
            if (userUrlResponse != null && userUrlResponse.getResponseBody() != null && userUrlResponse.getResponseBody().getData() != null && userUrlResponse.getResponseBody().getData().getSelf() != null) {
                userUrl = userUrlResponse.getResponseBody().getData().getSelf().getSelfRef();
                if (userUrl.contains("{?projection}")) {
                    userUrl = userUrl.replace("{?projection}", "");
                }
            }
        }

        Logger.debug(TAG,"requestUserWithPersonas middle 2");
        // A supplied URL is validated the same way; its reported status is 0 then, since no lookup
        // response exists.
        if (!isValidUserUrl(userUrl)) {
            Logger.debug(TAG, "This userUrl is not valid: " + userUrl);
            if (!isRegistration) {
                reportLoginFailed(5006, userUrlResponse != null ? userUrlResponse.getResponseCode() : 0);
            } else {
                reportRegisterUserFailed(5006, userUrlResponse != null ? userUrlResponse.getResponseCode() : 0);
            }
            return null;
        }
        //now we have everything to retrieve the user with its personas

        UserWithPersonasResponse userWithPersonasResponse = null;
        try {
            userWithPersonasResponse = networkService.requestUserWithPersonas(userUrl, userName, password);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return null;
        }

        //ok so this is the response of the user with the personas
        Logger.debug(TAG,"requestUserWithPersonas end");
        // Needs a body and a successful status; the migration flag is set to false on this path.
        if (userWithPersonasResponse != null && userWithPersonasResponse.getResponseBody() != null && urlHelper.isSuccessful(userWithPersonasResponse.getResponseCode())) {
            Logger.debug(TAG, "requestUserWithPersonas  " + false);
            return new UserWithPersonaMigration(userWithPersonasResponse, false);
        } else {
            if (!isRegistration) {
                reportLoginFailed(5005, userWithPersonasResponse != null ? userWithPersonasResponse.getResponseCode() : 0);
            } else {
                reportRegisterUserFailed(5005, userWithPersonasResponse != null ? userWithPersonasResponse.getResponseCode() : 0);
            }
            return null;
        }
    }

    /**
     * Rejects null or empty strings before the regex check.
     */
    private boolean isValidUserUrl(String url) {
        return !Util.isEmpty(url) && RegexUtils.isValidUrl(url);
    }

    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Returns the live object, which fetchUserSync may replace at any time.
     */
    @Override
    public User getLoggedInUser() {
        return loggedInUser;
    }

    //TODO:  move this out into the media service.
    @Override
    public void uploadAvatar(final String uri, final String mimeType, final Object uploadAvatarCookie) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    ImageUpload imageUpload = imageLoaderService.uploadImage(uri, ImageLoaderService.MultiMediaAssetType.Avatar, mimeType, uploadAvatarCookie);

                    if (imageUpload != null && imageUpload.getMediaUrl() != null) {
                        updateUserAvatar(imageUpload.getMediaUrl(), uploadAvatarCookie);
                    } else {
                        reportUploadAvatarFailed(1, uploadAvatarCookie);
                    }
                }
            });
        }
    }

    @Override
    public String getFacebookUrl() {
        return urlHelper.getFacebookAuthUrl();
    }

    //TODO:  move this out to the proper service!
    private void updateUserAvatar(String mediaUrl, Object uploadAvatarCookie) {
        String personaUrl = ((PersonaImpl) loggedInUser.getCurrentPersona()).getSelfUrl();
        if (personaUrl == null) {
            personaUrl = urlHelper.getCreatePersonaUrl() + "/" + ((PersonaImpl) loggedInUser.getCurrentPersona()).getId();
        }

        UpdateAvatarUrlResponse response = null;
        try {
            response = networkService.patchAvatarUrl(personaUrl, mediaUrl);
        } catch (GartabexAuthorizationException e) {
            e.printStackTrace();
            logout();
            return;
        }

        if (response != null && urlHelper.isSuccessful(response.getResponseCode())) {
            // modify the internal loggedInUser object
            ((PersonaImpl) loggedInUser.getCurrentPersona()).setAvatarUrl(mediaUrl);

            reportFetchUserCompleted(null);
            reportUploadAvatarSuccess(uploadAvatarCookie);
        } else {
            reportUploadAvatarFailed(2, uploadAvatarCookie);
        }
    }

    /**
     * No duplicate check here, unlike registerUserListener; the copy-on-write list needs no lock.
     */
    @Override
    public void registerAuthenticationListener(AuthenticationListener authenticationListener) {
        authenticationListeners.add(authenticationListener);
    }

    @Override
    public void unRegisterAuthenticationListener(AuthenticationListener authenticationListener) {
        authenticationListeners.remove(authenticationListener);
    }

    /**
     * Adds a listener once; registering the same one again is ignored.
     */
    @Override
    public void registerUserListener(UserListener userListener) {
        synchronized (userListeners) {
            if (!userListeners.contains(userListener)) {
                userListeners.add(userListener);
            }
        }
    }

    @Override
    public void unRegisterUserListener(UserListener userListener) {
        synchronized (userListeners) {
            userListeners.remove(userListener);
        }
    }

    /**
     * Duplicates are allowed, so a handler registered twice hears each result twice.
     */
    @Override
    public void registerChangePassword(BaseResponseHandler changePassword) {
        synchronized (changePasswordHandler) {
            changePasswordHandler.add(changePassword);
        }
    }

    @Override
    public void unRegisterChangePassword(BaseResponseHandler changePassword) {
        synchronized (changePasswordHandler) {
            changePasswordHandler.remove(changePassword);
        }
    }

    //private methods

    private void reportLoginSuccess(final boolean wasThereUserRegistration, final boolean wasUserMigrated) {
        // One UI-thread runnable per listener; loggedInUser is read when each runnable runs, not
        // when it is posted.
        for (final AuthenticationListener authenticationListener : authenticationListeners) {
            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authenticationListener.onLoginSuccess(loggedInUser, wasThereUserRegistration, wasUserMigrated);
                }
            });
        }
    }

    private void reportRegisterUserSuccess() {
        for (final AuthenticationListener authenticationListener : authenticationListeners) {
            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authenticationListener.onRegistrationSuccess();
                }
            });
        }
    }

    /**
     * Central login-failure report; errorCode is this class's code and responseCode the HTTP
     * status or 0.
     */
    private void reportLoginFailed(final int errorCode, final int responseCode) {
        for (final AuthenticationListener authenticationListener : authenticationListeners) {
            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authenticationListener.onLoginFailed(errorCode, responseCode);
                }
            });
        }
    }

    /**
     * responseCode -1 here marks a failed local password check rather than a server reply.
     */
    private void reportRegisterUserFailed(final int errorCode, final int responseCode) {
        for (final AuthenticationListener authenticationListener : authenticationListeners) {
            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authenticationListener.onRegistrationFailed(errorCode, responseCode);
                }
            });
        }
    }

    /**
     * Passes the loggedInUser field and 0 to each listener at run time; after logout that field is
     * null.
     */
    private void reportLogOut() {
        for (final AuthenticationListener authenticationListener : authenticationListeners) {
            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authenticationListener.onLoggedOut(loggedInUser, 0);
                }
            });
        }
    }

    /**
     * balanceLedgers is null when paging has ended and empty when the server reply failed.
     */
    private void reportLedgerUpdated(final List<EarningLedgerResponse.BalanceLedger> balanceLedgers) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onLedgerUpdated(balanceLedgers);
                    }
                });
            }
        }
    }

    /**
     * Must be set before any login, since handleLogin and logout cast it to MessageServiceImpl.
     */
    public void setMessageService(MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Must be set before createUserWithPersonas runs; it supplies the PersonaImpl for each JID.
     */
    public void setContactsService(ContactsService contactsService) {
        this.contactsService = contactsService;
    }

    public void setCallingService(CallingService callingService) {
        this.callingService = callingService;
    }

    /**
     * Turns a server user record into a UserImpl. Each persona object is fetched by JID from
     * contactsService and its fields overwritten; the primary persona comes first and also gets
     * its handle and TPTNs, and other personas are appended unless already present. Then network,
     * entitlements, balances, currency, matchables, verifications and the blocked list are copied,
     * and the current persona's identifier is saved for loginWithPreviousPersona. The body,
     * persona array, matchable array and credential must be non-null.
     */
    private User createUserWithPersonas(UserWithPersonasResponse userWithPersonasResponse, boolean registration) {
        UserWithPersonasResponse.Persona primaryPersona = userWithPersonasResponse.getResponseBody().getPrimaryPersona();
        UserWithPersonasResponse.Persona[] personas = userWithPersonasResponse.getResponseBody().getPersonas();
        ArrayList<PersonaImpl> personasList = new ArrayList<>();

        if (primaryPersona != null) {
            PersonaImpl personaImpl = (PersonaImpl) contactsService.getPersonaByJid(primaryPersona.getJid());
            personaImpl.setFirstName(primaryPersona.getFirstName());
            personaImpl.setLastName(primaryPersona.getLastName());
            personaImpl.setDisplayName(primaryPersona.getDisplayName());
            personaImpl.setAvatarUrl(primaryPersona.getAvatarUrl());
            personaImpl.setSex(primaryPersona.getSex());
            personaImpl.setUserName(primaryPersona.getHandle());
            personaImpl.setId(primaryPersona.getId());
            // TPTN contact methods are rebuilt on each call so numbers whose status dropped out
            // are not kept as contact methods.
            personaImpl.removeAllTptnContactMethods();
            if (primaryPersona.getTptns() != null) {
                UserWithPersonasResponse.Tptn[] tptns = primaryPersona.getTptns();
                synchronized (tptns) {
                    for (int x = 0; x < primaryPersona.getTptns().length; x++) {
                        UserWithPersonasResponse.Tptn tptn = primaryPersona.getTptns()[x];
                        Logger.debug(TAG, "TN Status = " + tptn.getStatus());
                        // Only ALLOCATED or RECLAIMED numbers, compared ignoring case with the
                        // enum names, become TPTN contact methods and TPTN entries; any other
                        // status is skipped.
                        if (tptn.getStatus().equalsIgnoreCase(Tptn.Status.ALLOCATED.toString())
                                || tptn.getStatus().equalsIgnoreCase(Tptn.Status.RECLAIMED.toString())) {
                            personaImpl.addContactMethod(new ContactMethodImpl(tptn.getPhoneNumber(), ContactMethod.ContactMethodType.TPTN, personaImpl, null));

                            TptnImpl tptnImpl = new TptnImpl(tptn.getId(), tptn.getCreatedDate(), tptn.getLastModifiedDate(), tptn.getPhoneNumber(), tptn.getCountry(), tptn.getCarrier(),tptn.getLastUse(),tptn.getStatus());
                            // The contains check keeps a number the persona already holds from
                            // being added twice across reloads.
                            if (!personaImpl.getTptns().contains(tptnImpl)) {
                                personaImpl.addTptn(tptnImpl);
                            }
                        }
                    }
                }
            }
            personasList.add(personaImpl);
        }

        for (UserWithPersonasResponse.Persona resPersona : personas) {
            PersonaImpl personaImpl = (PersonaImpl) contactsService.getPersonaByJid(resPersona.getJid());
            personaImpl.setFirstName(resPersona.getFirstName());
            personaImpl.setLastName(resPersona.getLastName());
            personaImpl.setDisplayName(resPersona.getDisplayName());
            personaImpl.setAvatarUrl(resPersona.getAvatarUrl());
            personaImpl.setSex(resPersona.getSex());
            Logger.debug(TAG, "createUserWithPersonas resPersona.getId() " + resPersona.getId());
            personaImpl.setId(resPersona.getId());

            // When the primary persona also appears in the array it is already in the list and is
            // not added again; its names, avatar, sex and id are simply set again.
            if (!personasList.contains(personaImpl)) {
                personasList.add(personaImpl);
            }

        }
        UserImpl user = new UserImpl(
                userWithPersonasResponse.getResponseBody().getId(),
                userWithPersonasResponse.getResponseBody().getCountry(),
                personasList,
                0,
                userWithPersonasResponse.getResponseBody().getLocale(),
                userWithPersonasResponse.getResponseBody().getDateOfBirth());

        user.setNetwork(userWithPersonasResponse.getResponseBody().getNetwork());
        addEntitlementsToUser(user, userWithPersonasResponse.getResponseBody());
        addBalanceToUser(user, userWithPersonasResponse.getResponseBody());
        user.setCurrency(userWithPersonasResponse.getResponseBody().getCurrency());

        UserWithPersonasResponse.Credential credential = userWithPersonasResponse.getResponseBody().getCredential();

        UserWithPersonasResponse.Matchable[] matchables = userWithPersonasResponse.getResponseBody().getMatchables();
        for (int x = 0; x < matchables.length; x++) {
            UserWithPersonasResponse.Matchable matchable = matchables[x];
            Matchable.MatchableType type = null;
            // A matchable whose value equals the credential user name is the primary email
            // whatever its type. Example: credential a@b and matchable value a@b give
            // EMAIL_PRIMARY.
            if (matchable.getValue().equals(credential.getUsername())) {
                type = Matchable.MatchableType.EMAIL_PRIMARY;
            } else if (matchable.getType() != null) {
                type = Util.getMatchableType(matchable.getType());
            }

            // Entries with an unmapped type or no status are dropped.
            if (type != null && matchable.getStatus() != null) {
                MatchableImpl userMatchable = new MatchableImpl(matchable.getValue(), type);
                userMatchable.setStatus(Util.getMatchableStatus(matchable.getStatus()));
                user.addMatchable(userMatchable);
            }
        }

        addVerificationsToUser(credential, user, userWithPersonasResponse.getResponseBody());
        addBlockedContactMethods(user, userWithPersonasResponse.getResponseBody());
        // Saved here, so each build, including a restore from cache, updates the persona used by
        // loginWithPreviousPersona.
        storageWrapper.saveLastLoggedInPersonaIdentifier(user.getCurrentPersona());
        return user;
    }

    /**
     * Stores the raw server body as JSON under KEY_LOGGED_IN_USER for restoreLoggedInUser; a null
     * body leaves the previous cache in place.
     */
    private void cacheUser(UserWithPersonasResponse userWithPersonasResponse) {
        if (userWithPersonasResponse.getResponseBody() != null) {
            String userCacheString = new Gson().toJson(userWithPersonasResponse
                    .getResponseBody());

            if (userCacheString != null) {
                storageWrapper.saveStringValue(KEY_LOGGED_IN_USER, userCacheString);
            }
        }
    }

    /**
     * Code 1 comes from a failed upload and code 2 from a failed persona patch.
     */
    private void reportUploadAvatarFailed(final int errorCode, final Object uploadAvatarCookie) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onAvatarUploadFailed(errorCode, uploadAvatarCookie);
                    }
                });
            }
        }
    }

    private void reportUploadAvatarSuccess(final Object uploadAvatarCookie) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onAvatarUploadSuccess(uploadAvatarCookie);
                    }
                });
            }
        }
    }

    /**
     * requestToken is echoed back so callers can match results; it is null after an avatar update
     * and empty after a balance refresh.
     */
    private void reportFetchUserCompleted(final String requestToken) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onFetchUserCompleted(requestToken);
                    }
                });
            }
        }
    }

    /**
     * Sent by each failed fetchUserSync path and by a failed persona rename.
     */
    private void reportFetchUserFailed(final String requestToken) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onFetchUserFailed(requestToken);
                    }
                });
            }
        }
    }

    private void reportUserBalanceUpdated() {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userListener.onUserBalanceUpdated();
                    }

                });
            }
        }
    }

    private void reportUserDeviceUpdateComplete() {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onUserDeviceUpdateComplete();
                    }
                });
            }
        }
    }

    /**
     * responseCode is the server status, or 0 when there was no reply.
     */
    private void reportUserDeviceUpdateFailed(final int responseCode) {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userListener.onUserDeviceUpdateFailed(responseCode);
                    }
                });
            }
        }
    }

    private void reportDeleteMatchable() {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onMatchableDeleted();
                    }
                });
            }
        }
    }

    private void reportErrorDeletingMatchable() {
        synchronized (userListeners) {
            for (final UserListener userListener : userListeners) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        userListener.onErrorDeletingMatchable();
                    }
                });
            }
        }
    }

    /**
     * Success and the two form errors both go out through sendSuccessMessage, with SUCCESSFUL
     * here; only a missing reply uses sendFailureMessage.
     */
    private void reportPasswordChanged() {
        synchronized (changePasswordHandler) {
            for (final BaseResponseHandler changePassword : changePasswordHandler) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        changePassword.sendSuccessMessage(ChangePasswordResponse.ChangePassword.SUCCESSFUL);
                    }
                });
            }
        }
    }

    /**
     * Used for PASSWORD_DID_NOT_MATCH and INVALID_PASSWORD.
     */
    private void reportPasswordChanged(final ChangePasswordResponse.ChangePassword changePasswordType) {
        synchronized (changePasswordHandler) {
            for (final BaseResponseHandler changePassword : changePasswordHandler) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        changePassword.sendSuccessMessage(changePasswordType);
                    }
                });
            }
        }
    }

    /**
     * Sent when the change-password call returned nothing.
     */
    private void reportErrorPasswordChanging() {
        synchronized (changePasswordHandler) {
            for (final BaseResponseHandler changePassword : changePasswordHandler) {
                uiHandler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        changePassword.sendFailureMessage("NETWORK");
                    }
                });
            }
        }
    }

    /**
     * Appends one EntitlementImpl per server entitlement, copying code, SKU name and id and the
     * three dates.
     */
    private void addEntitlementsToUser(UserImpl user, UserWithPersonasResponse.User userToReadFrom) {
        //nothing bad if it is null we lack the info but does not crash
        if (userToReadFrom.getEntitlements() == null || userToReadFrom.getEntitlements().length < 1) {
            return;
        }

        for (int x = 0; x < userToReadFrom.getEntitlements().length; x++) {
            UserWithPersonasResponse.Entitlement entitlementInformation = userToReadFrom.getEntitlements()[x];
            EntitlementImpl entitlement = new EntitlementImpl(
                    entitlementInformation.getCode(),
                    entitlementInformation.getSkuName(),
                    entitlementInformation.getSkuId(),
                    entitlementInformation.getCreatedDate(),
                    entitlementInformation.getLastModifiedDate(),
                    entitlementInformation.getExpirationDate());
            user.addEntitlement(entitlement);
        }
    }

    /**
     * Guards an empty or null balance array before delegating to the array overload.
     */
    private void addBalanceToUser(UserImpl user, UserWithPersonasResponse.User userToReadFrom) {
        //nothing bad if it is null we lack the info but does not crash
        if (userToReadFrom.getBalances() == null || userToReadFrom.getBalances().length < 1) {
            return;
        }
        UserWithPersonasResponse.Balance[] balances = userToReadFrom.getBalances();
        addBalanceToUser(user, balances);
    }

    /**
     * Adds one BalanceImpl per non-null entry through addBalance; refreshUserBalanceDelayed feeds
     * its results into the existing user through this same method.
     */
    private void addBalanceToUser(UserImpl user, UserWithPersonasResponse.Balance[] balances) {
        Logger.debug(TAG, "addBalanceToUser - starting the array loop");
        if ((user != null) && (balances != null)) {
            for (UserWithPersonasResponse.Balance balanceInformation : balances) {
                if (balanceInformation != null) {
                    Logger.debug(TAG, "addBalanceToUser balance" + gson.toJson(balanceInformation));
                    BalanceImpl balance = new BalanceImpl(
                            balanceInformation.getCreditType(),
                            balanceInformation.getCurrencyType(),
                            balanceInformation.getCreatedDate(),
                            balanceInformation.getLastModifiedDate(),
                            balanceInformation.getValue(),
                            balanceInformation.getBalanceType());
                    user.addBalance(balance);
                }
            }
        }
    }

    /**
     * Builds one VerificationImpl per entry; a value equal to the credential user name becomes
     * EMAIL_PRIMARY, otherwise the server type is mapped. Unlike matchables, entries whose type
     * stays null are still added.
     */
    private void addVerificationsToUser(UserWithPersonasResponse.Credential credential, UserImpl user, UserWithPersonasResponse.User userToReadFrom) {
        //nothing bad if it is null we lack the info but does not crash
        if (userToReadFrom.getVerifications() == null || userToReadFrom.getVerifications().length < 1) {
            return;
        }
        for (int x = 0; x < userToReadFrom.getVerifications().length; x++) {
            UserWithPersonasResponse.PersonaVerification verificationInformation = userToReadFrom.getVerifications()[x];
            Verification.VerificationType type = null;
            if (verificationInformation.getValue().equals(credential.getUsername())) {
                type = Verification.VerificationType.EMAIL_PRIMARY;
            } else if (verificationInformation.getVerificationType() != null) {
                type = Util.getVerificationType(verificationInformation.getVerificationType());
            }

            VerificationImpl verification = new VerificationImpl(
                    verificationInformation.getId(),
                    verificationInformation.getValue(),
                    type,
                    verificationInformation.isVerified(),
                    verificationInformation.getCreatedDate(),
                    verificationInformation.getLastModifiedDate());
            user.addVerification(verification);
        }
    }

    private void addBlockedContactMethods(UserImpl loggedInUserImpl, UserWithPersonasResponse.User userObjectFromServer) {
        // Only the first blocked-list entry is used; with none the user gets an empty list, so
        // getBlockedContactMethods is non-null after a build.
        if (userObjectFromServer.getBlockedJids() != null && userObjectFromServer.getBlockedJids().length >= 1) {
            Logger.debug(TAG, "userObjectFromServer.getBlockedPersonas() " + userObjectFromServer.getBlockedJids()[0].getBlockList());
            loggedInUserImpl.setBlockedContactMethods(Arrays.asList(userObjectFromServer.getBlockedJids()[0].getBlockList()));
        } else {
            loggedInUserImpl.setBlockedContactMethods(new ArrayList<>());
            Logger.debug(TAG, "empty list of blocked contact methods " + (userObjectFromServer.getBlockedJids() == null));
        }
    }

    /**
     * Drops collaborators and state and empties the three listener lists under their monitors; the
     * final fields urlHelper, mvnoService and blockingService are kept.
     */
    @Override
    public void destroy() {
        gartaBexApi = null;
        notificationHandler = null;
        loggedInUser = null;
        isLoggedIn = false;
        networkService = null;
        messageService = null;
        synchronized (userListeners) {
            userListeners.clear();
        }
        callingService = null;
        synchronized (authenticationListeners) {
            authenticationListeners.clear();
        }
        synchronized (changePasswordHandler) {
            changePasswordHandler.clear();
        }
        uiHandler = null;
        storageWrapper = null;
        executorService = null;
        contactsService = null;
        imageLoaderService = null;
    }

    /**
     * This and the next two state callbacks ignore the change.
     */
    @Override
    public void changedToForeground() {
        //do nothing
    }

    @Override
    public void changedToBackground() {
        //do nothing
    }

    @Override
    public void changedToBackgroundWithDelay() {
        //do nothing
    }

    /**
     * After a delayed return to the foreground, refreshes the user and then checks the device
     * registration in one executor task; nothing runs without a current persona. fetchUserSync
     * comes first so checkDevice works with the refreshed user when the fetch succeeds.
     */
    @Override
    public void changedToForegroundFromDelayed() {
        if (executorService.isShutdown()) {
            return;
        }
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                Persona persona = null;
                if (loggedInUser != null) {
                    persona = loggedInUser.getCurrentPersona();
                }
                if (persona != null) {
                    // A null token tells listeners this refresh was not requested by them.
                    fetchUserSync(null);
                    checkDevice();
                }
            }
        });
    }

    /**
     * Gets the list of TPTNs that have a "Reclaimed" status and asks the platform to reclaim them
     */
    private void checkTptnStatus() {
        Persona persona = null;
        if (loggedInUser != null) {
            persona = loggedInUser.getCurrentPersona();
        }
        if (persona != null) {
            List<Tptn> tptnsToReclaim = new ArrayList<>();
            // Needs the API's user service to report a login and the persona to hold a TPTN; the
            // loop runs holding the list's monitor, and reclaimTptn is called while still holding
            // it.
            if (gartaBexApi.getUserService().isLoggedIn() &&  persona.hasTptn()) {
                Logger.debug(TAG, "changedToForegroundFromDelayed persona.getTptns().size() " + persona.getTptns().size());
                List<Tptn> tptns = persona.getTptns();
                synchronized (tptns) {
                    for (Tptn tptn : tptns) {
                        Logger.debug(TAG, "changedToForegroundFromDelayed tptn " + tptn);
                        // Only numbers whose status is RECLAIMED are collected.
                        if (tptn.getStatus() == Tptn.Status.RECLAIMED) {
                            if (tptnsToReclaim == null) {
                                tptnsToReclaim = new ArrayList<>(tptns.size());
                            }
                            tptnsToReclaim.add(tptn);
                        }
                    }
                    reclaimTptn(tptnsToReclaim);
                }
            }

        } else {
            Logger.debug(TAG, "checkTptnStatus persona null");
        }
    }

    /**
     * Asks the platform to reclaim a list of TPTNs
     *  @param tptnsToReclaim list of TPTNs to reclaim
     */
    private void reclaimTptn(List<Tptn> tptnsToReclaim) {
        // Reclaims each listed TPTN through the TPTN service for the current persona; a null or
        // empty list does nothing.
        if (tptnsToReclaim != null && !tptnsToReclaim.isEmpty()) {
            Logger.debug(TAG, "changedToForegroundFromDelayed tptnsToReclaim " + tptnsToReclaim.size());
            boolean success = false;

            try {
                // Looping over a copy lets the body append to tptnsToReclaim without a
                // ConcurrentModificationException.
                for (Tptn tptn : new ArrayList<>(tptnsToReclaim)) {
                    success = gartaBexApi.getTptnService().reclaimTptn(loggedInUser.getCurrentPersona(), tptn);
                    if (success) {
                        tptnsToReclaim.add(tptn);
                    }
                }
            } catch (Exception e) {
                // Any exception from a reclaim call is logged and ends the loop, so the remaining
                // numbers are not attempted.
                Logger.error(TAG, e);
            }
        }
    }
}
