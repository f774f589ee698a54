/*
 * Coordinates voice calls and call history for the logged-in persona. Call control runs on a
 * single-thread executor that passes requests to a CallStackWrapper, which reports progress back
 * through the listener callbacks. A stack of at most two calls holds the call in focus on top and
 * any waiting call beneath it, and ongoingCallMap indexes the same calls by other-party address so
 * callbacks can find them. Call history is cached in three lists under callHistoryLock, loaded
 * from the database once and then merged with server pages by GetCallLogTask and parseCallLogs.
 * Every state change is reported to all registered BaseCallingServiceHandler instances.
 */
package com.gartabex.voice.impl;

import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsListener;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.CallLogImpl;
import com.gartabex.data.impl.GartaBexCallImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.exceptions.GartabexAuthorizationException;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.messaging.EmergencyNumber;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.CallLogResponse;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.TimeStampUtils;
import com.gartabex.util.TimeTrackingUtil;
import com.gartabex.util.Util;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallingServiceImpl implements CallingService, CallStackWrapper.CallStackListener, GartaBexAPI.StateChangeListener,
        AuthenticationListener, Destroyable, GartaBexAPI.NetworkConnectionListener {

    private static final String TAG = CallingServiceImpl.class.getName();

    /**
     * Assigned only by setCallStack and set to null by destroy; several public methods dereference
     * it without a null check, so setCallStack must run before them.
     */
    private CallStackWrapper callStackWrapper;
    private UserService userService;
    private ContactsService contactsService;
    private NetworkService networkService;
    private TptnService tptnService;
    private StorageWrapper storageWrapper;
    /**
     * Shared injected executor for background hand-off, emojitone playback and the call-log work
     * started from the UI; destroy sets it to null.
     */
    private ExecutorService executorService;
    /**
     * Single worker thread, so dial, answer, end, decline, DTMF, mute and audio-route requests
     * reach the call stack in the order they were issued.
     */
    private final ExecutorService callingExecutorService;
    /**
     * Starts true; changedToBackgroundWithDelay sets it false and changedToForegroundFromDelayed
     * sets it back to true.
     */
    private AtomicBoolean isForeground;
    private final BlockingService blockingService;
    /**
     * Copy-on-write, so the many loops that notify handlers can run while another thread adds or
     * removes a handler.
     */
    private final List<BaseCallingServiceHandler> callingServiceHandlers;
    private DatabaseWrapper databaseWrapper;
    /**
     * Runs GetCallLogTask instances one after another, so the database load and the network fetch
     * of one task never overlap with those of another.
     */
    private ExecutorService taskExecutor;
    private final UrlHelper urlHelper;
    /**
     * Starts true so the first networkConnected queues a fetch; GetCallLogTask sets it true when a
     * response fails its checks and false once one passes.
     */
    private AtomicBoolean hasForegroundingFetchFailed;
    private final NotificationHandlerWrapper notificationHandler;

    /**
     * While false, the next GetCallLogTask reloads callLogHistory from the database before
     * fetching; refreshCallHistory and destroy reset it.
     */
    private boolean hasDatabaseBeenQueried = false;
    /**
     * Guards against queuing a second call-log fetch. It is set before a GetCallLogTask is queued
     * and reset when the task ends without parsing, by parseCallLogs and by destroy().
     */
    private boolean isFetchingCallLogs = false;

    /**
     * Holds -1 until parseCallLogs stores the timestamp of the latest server response.
     */
    private long lastFetchCallLogTimestamp = -1;

    /**
     * All cached call logs, kept newest first by addCallLog; read and written under
     * callHistoryLock.
     */
    private List<CallLog> callLogHistory = new ArrayList<>();
    /**
     * Subset of the cache whose call type is MISSED, also kept newest first.
     */
    private List<CallLog> missedCallLogHistory = new ArrayList<CallLog>();
    /**
     * Subset of the cache made of VoiceMailCallLog entries; getVoicemailCalls sorts a copy of it
     * on each read.
     */
    private List<CallLog> voiceMailList = new ArrayList<>();

    // keyed by the other party address (jid || pstn); anything added here needs to be removed
    private final ConcurrentHashMap<String, GartaBexCallImpl> ongoingCallMap = new ConcurrentHashMap<String, GartaBexCallImpl>();

    /**
     * Held by the contact listener callbacks while they attach a persona, and briefly by
     * onIncomingCall as a barrier before it sets the caller.
     */
    private final Object contactLookupCallLock = new Object();
    /**
     * Counts incoming calls that are still waiting for a contact lookup match; the contact
     * callbacks act only while it equals 1.
     */
    private int callCounter = 0;

    /**
     * Registered in the constructor; cleanup and destroy unregister it.
     */
    private final ContactsListener contactsListener = new InternalContactsListener();

    private final Object callHistoryLock = new Object();

    /**
     * Top is the call in focus; a second entry, when present, is the call waiting beneath it. No
     * path here handles a third call.
     */
    private Stack<GartaBexCallImpl> callStack = new Stack<>();

    private HashMap<String, String> addressToDisplayName;

    /**
     * The call stack is not passed in here; it arrives later through setCallStack, which must
     * precede setup and the call-control methods.
     */
    public CallingServiceImpl(final DatabaseWrapper databaseWrapper, final UserService userService, final ContactsService contactsService,
            final NetworkService networkService, TptnService tptnService, final StorageWrapper storageWrapper,
            final ExecutorService executorService, final UrlHelper urlHelper, final NotificationHandlerWrapper notificationHandler,
            BlockingService blockingService) {
        this.userService = userService;
        this.contactsService = contactsService;
        this.networkService = networkService;
        this.tptnService = tptnService;
        this.storageWrapper = storageWrapper;
        this.executorService = executorService;
        // A dedicated single thread, separate from the shared executor, so call-control work is
        // never queued behind call-log work.
        this.callingExecutorService = Executors.newSingleThreadExecutor();
        this.blockingService = blockingService;

        this.callingServiceHandlers = new CopyOnWriteArrayList<BaseCallingServiceHandler>();
        this.databaseWrapper = databaseWrapper;
        this.taskExecutor = Executors.newSingleThreadExecutor();
        contactsService.registerContactsListener(contactsListener);
        this.urlHelper = urlHelper;
        this.notificationHandler = notificationHandler;
        // True at start, so networkConnected fetches call logs even if no fetch has yet been
        // tried.
        this.hasForegroundingFetchFailed = new AtomicBoolean(true);
        this.isForeground = new AtomicBoolean(true);
    }

    @Override
    public void refreshCallHistory() {
        if (userService != null && userService.isLoggedIn() && !isFetchingCallLogs) {
            hasDatabaseBeenQueried = false;
            callLogHistory.clear();
            missedCallLogHistory.clear();
            voiceMailList.clear();
            reportCallHistoryListObtained();
            // Set before queuing so a second caller arriving before the task starts does not queue
            // a duplicate.
            isFetchingCallLogs = true;
            Logger.debug(TAG, "taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false))");
            taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false));
        }

    }

    @Override
    public void startEchoCalibration() {
        callStackWrapper.startEchoCalibration();
    }

    @Override
    public List<CallLog> getCallHistorySinceDate(Persona persona, long date) {
        // Always throws; no implementation exists for this query.
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void deleteCallHistoryForPersona(List<CallLog> callLogs, Persona toDeleteFor) {
        // Always throws; no implementation exists for this deletion.
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void changedToBackgroundWithDelay() {
        Logger.debug(TAG, "changedToBackgroundWithDelay()");
        isForeground.set(false);
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (callStackWrapper != null) {
                        callStackWrapper.changedToBackgroundWithDelay();
                    }
                }
            });
        }
    }

    @Override
    public void changedToForegroundFromDelayed() {
        isForeground.set(true);
        if (callStackWrapper != null) {
            callStackWrapper.changedToForegroundFromDelayed();
        }
        Logger.debug(TAG, "changedToForegroundFromDelayed()");
        if (userService != null && userService.isLoggedIn() && !isFetchingCallLogs) {
            isFetchingCallLogs = true;
            Logger.debug(TAG, "taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false))");
            taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false));
        }
    }

    @Override
    public void changedToForeground() {
        Logger.debug(TAG, "changedToForeground()");
        if (callStackWrapper != null) {
            callStackWrapper.changedToForeground();
        }
    }

    @Override
    public void changedToBackground() {
        Logger.debug(TAG, "changedToBackground()");
        if (callStackWrapper != null) {
            callStackWrapper.changedToBackground();
        }
    }

    @Override
    public void onLoggedOut(User loggedOutCurrentUser, int reason) {
        //no-op
    }

    @Override
    public void onLoginSuccess(User loggedInUser, boolean isSignup, boolean isNewDevice) {
        Logger.debug(TAG, "onLoginSuccess");
        isFetchingCallLogs = true;
        Logger.debug(TAG, "onLoginSuccess() new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona()");
        taskExecutor.execute(new GetCallLogTask(loggedInUser.getCurrentPersona(), true));
    }

    @Override
    public void onLoginFailed(int reason, int resultCode) {
        //no-op
    }

    @Override
    public void onRegistrationSuccess() {
        //no-op
    }

    @Override
    public void onRegistrationFailed(int reason, int resultCode) {
        //no-op
    }

    @Override
    public void addCallingListener(BaseCallingServiceHandler handler) {
        synchronized (callingServiceHandlers) {
            if (!callingServiceHandlers.contains(handler)) {
                callingServiceHandlers.add(handler);
            }
        }
    }

    @Override
    public void removeCallingListener(BaseCallingServiceHandler handler) {
        synchronized (callingServiceHandlers) {
            callingServiceHandlers.remove(handler);
        }
    }

    @Override
    public void makeCall(String identifier, CallingService.CallAddressType type, String otherPartyDisplayName) {
        if (userService.getLoggedInUser() == null) {
            Logger.debug(TAG, "makeCall(): no one is logged in, ignoring make call invocation");
            return;
        }
        if (callStack.size() > 0) {
            Logger.debug(TAG, "makeCall(): there is another call, ignoring make call invocation");
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendMakeCallError(409);
            }
            return;
        }

        if (callStackWrapper != null && callStackWrapper.isPhoneBusy()) {
            Logger.debug(TAG, "makeCall(): there are another outgoing call in the native phone.");
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendMakeCallError(410);
            }
            return;
        }

        switch (type) {
            case JID:
                placeTheDamnCall(identifier, otherPartyDisplayName);
                break;
            case PSTN:
                placeTheDamnCall(identifier, otherPartyDisplayName);
                break;
            default:
                Logger.debug(TAG, "makeCall() called with unhandled type: " + type);
        }
    }

    /**
     * Resolves the dial address and display string, checks blocking, picks a caller ID, then
     * queues creation and dialing of the call on the calling executor.
     */
    private void placeTheDamnCall(String toAddress, String otherPartyDisplayName) {
        Logger.debug("", "****sip top user***** " + toAddress);

        final User user = userService.getLoggedInUser();
        // Stays empty when the persona has no Tptn with a phone number.
        String callerID = "";

        // Read here on the caller's thread so a missing ticket can be reported before any call
        // state is created.
        final String serviceTicket = getServiceTicket();

        // With no ticket, handlers get 1004 and nothing is queued, so no call is pushed on the
        // stack.
        if (Util.isEmpty(serviceTicket)) {
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendMakeCallError(1004);
            }
            return;
        }

        final String address;
        final String displayString;

        // An empty result means the input did not parse as a phone number. For a parsed number, a
        // supplied display name is shown; without one the E.164 form is shown.
        String phoneNumberE164 = PhoneUtils.getPhoneNumberE164(toAddress);
        // Emergency numbers and numbers that parse to E.164 are dialled as
        // "<number>@sms.gartabex.com". Anything else is used as a JID. Emergency numbers keep the
        // number as typed and show it as the display string.
        if (!phoneNumberE164.equalsIgnoreCase("") || EmergencyNumber.isEmergencyContact(toAddress)) {
            if (EmergencyNumber.isEmergencyContact(toAddress)) {
                address = toAddress + "@sms.gartabex.com";
                displayString = toAddress;
            } else {
                address = phoneNumberE164 + "@sms.gartabex.com";
                if (otherPartyDisplayName != null && otherPartyDisplayName.length() != 0) {
                    displayString = otherPartyDisplayName;
                } else {
                    displayString = phoneNumberE164;
                }
            }
        } else {
            // Not a phone or emergency number, so the input is dialled as a JID; with no display
            // name given, the persona found for that JID supplies one.
            address = toAddress;
            if (otherPartyDisplayName == null || otherPartyDisplayName.length() == 0) {
                otherPartyDisplayName = contactsService.getPersonaByJid(address).getDisplayName();
            }
            displayString = otherPartyDisplayName;
        }

        // A blocked address ends the attempt silently: no call is created and no handler is
        // notified.
        if (blockingService.isContactMethodBlocked(address)) {
            Logger.debug(TAG, "user is blocked do not make the call.");
            return;
        }

        // Takes the first Tptn with a non-empty phone number as caller ID, the same rule
        // getCallerId applies.
        for (Tptn tptn : user.getCurrentPersona().getTptns()) {
            if (tptn != null && tptn.getPhoneNumber() != null && tptn.getPhoneNumber().length() > 0) {
                callerID = tptn.getPhoneNumber();
                break;
            }
        }

        final String finalCallerID = callerID;

        // The call is tracked in the map and pushed on the stack before dialing, so
        // onMakeCallStarted and onMakeCallFailed can find it by address when the stack reports
        // back.
        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Outgoing (the false flag), starting in INITIATING with the current time as begin
                // time; no call or conversation id is known yet.
                GartaBexCallImpl call = new GartaBexCallImpl(GartaBexCall.CallState.INITIATING, address, displayString, false, null,
                        System.currentTimeMillis(), null, null);

                // putIfAbsent keeps an existing entry for the same address rather than replacing
                // it.
                ongoingCallMap.putIfAbsent(address, call);
                callStack.push(call);
                if (callStackWrapper != null) {
                    callStackWrapper.makeTheDamnCall(address, finalCallerID, serviceTicket);
                } else {
                    Logger.debug(TAG, "callStackWrapper is null -- cannot make the damn call");
                }
            }
        });

    }

    @Override
    public void setup() {
        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                User user = userService.getLoggedInUser();
                if (user.getCurrentPersona() != null && user.getCurrentPersona().getJidContactMethod() != null
                        && !Util.isEmpty(user.getCurrentPersona().getJidContactMethod().getAddress())) {
                    callStackWrapper.initializeCallStack(user.getCurrentPersona().getJidContactMethod().getAddress(), user
                            .getCurrentPersona().getDisplayName());
                } else {
                    Logger.debug(TAG, "Logged in user is missing a JID to connect to the SIP server");
                }
            }
        });
    }

    /**
     * Queued on the calling thread, so call work already queued still runs with this listener
     * attached before it is detached.
     */
    public void cleanup() {
        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                callStackWrapper.removeCallStackListener(CallingServiceImpl.this);
                contactsService.unregisterContactsListener(contactsListener);
            }
        });
    }

    @Override
    public void answerCall(final GartaBexCall call) {
        callingExecutorService.execute(new Runnable() {

            @Override
            public void run() {

                Logger.debug(TAG, "answerCall isActiveCallOngoingWithOtherParty(call.getOtherPartyAddress() "
                        + isActiveCallOngoingWithOtherParty(call.getOtherPartyAddress()));
                if (isActiveCallOngoingWithOtherParty(call.getOtherPartyAddress()) && callStack != null) {
                    if (callStack.size() == 1) {
                        Logger.debug(TAG, "answerCall one call");

                        final GartaBexCallImpl callImpl = callStack.peek();
                        callImpl.setCallState(GartaBexCall.CallState.CONNECTING);
                        callStackWrapper.answerCall(callImpl, getServiceTicket(), getCallerId());

                    } else if (callStack.size() > 1) {
                        Logger.debug(TAG, "answerCall two calls");
                        final GartaBexCallImpl callImpl = callStack.peek();
                        callStackWrapper.terminateCall(callImpl);
                        callStackWrapper.setMuted(false);
                        callStackWrapper.setDefaultAudio(true);

                    }
                }

            }
        });
    }

    /**
     * Returns the first non-empty Tptn phone number of the current persona, or an empty string
     * when logged out or when none has a number.
     */
    private String getCallerId() {
        String callerID = "";
        User user = userService.getLoggedInUser();
        if (user != null) {
            for (Tptn tptn : user.getCurrentPersona().getTptns()) {
                if (tptn != null && tptn.getPhoneNumber() != null && tptn.getPhoneNumber().length() > 0) {
                    callerID = tptn.getPhoneNumber();
                    break;
                }
            }
        }

        return callerID;
    }

    @Override
    public void fetchCallLogs() {
        Logger.debug(TAG, "fetchCallLogs");
        if (userService != null && userService.isLoggedIn() && !isFetchingCallLogs) {
            isFetchingCallLogs = true;
            Logger.debug(TAG, "taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false))");
            taskExecutor.execute(new GetCallLogTask(userService.getLoggedInUser().getCurrentPersona(), false));
        }
    }

    @Override
    public boolean isActiveCall() {
        // Reads the call stack state directly, so setCallStack must have run.
        return callStackWrapper.isActiveCall();
    }

    @Override
    public void playEmojitone(final File emojitoneAudioFile) {
        if (!executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    callStackWrapper.playEmojitone(emojitoneAudioFile);
                }
            });
        }
    }

    @Override
    public int getCallSize() {
        return callStack.size();
    }

    @Override
    public boolean isMicMuted() {
        return callStackWrapper.isMicMuted();
    }

    @Override
    public void endCall(final GartaBexCall call) {
        callingExecutorService.execute(new Runnable() {

            @Override
            public void run() {

                if (callStack != null) {
                    if (call != null) {
                        callStackWrapper.terminateCall(call);
                    } else {
                        callStackWrapper.forceTerminateCall();
                    }
                }
            }
        });
    }

    @Override
    public void declineCall(final GartaBexCall call) {

        if (callingExecutorService == null) {
            return;
        }
        callingExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "declinecall " + String.valueOf(call));
                Logger.debug(TAG, "declinecall " + callStack.size());

                if (callStackWrapper != null && call != null) {

                    callStackWrapper.stopRinging();

                    if (callStack.size() == 1) {
                        callStackWrapper.declineCall(call);

                    } else if (callStack.size() > 1) {

                        // Example: stack [incoming B, active A] with A on top. Popping gives first
                        // A, second B; pushing A then B leaves B on top, so B is declined and the
                        // later onCallEnded pops B and leaves A active.
                        GartaBexCallImpl firstCall = callStack.pop();
                        GartaBexCallImpl secondCall = callStack.pop();

                        callStack.push(firstCall);
                        callStack.push(secondCall);

                        Logger.debug(TAG, "declineCall Second call declined size stack -> " + String.valueOf(callStack));
                        callStackWrapper.declineCall(secondCall);

                    }
                }
            }
        });
    }

    @Override
    public GartaBexCallImpl getCall(String address) {

        GartaBexCallImpl call = null;

        try {
            if (ongoingCallMap != null) {
                call = ongoingCallMap.get(address);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return call;
    }

    /**
     * Returns the top call; on an empty stack peek throws, which is logged and turned into null.
     */
    private GartaBexCall getCall() {

        GartaBexCall call = null;

        try {
            call = callStack.peek();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return call;
    }

    @Override
    public GartaBexCallImpl getActiveCall() {

        if (!callStack.isEmpty()) {
            return callStack.peek();
        } else {
            Logger.debug(TAG, "no active call on the callstack " + callStack.size());
        }

        return null;
    }

    @Override
    public String getCallID() {
        // Empty string when no call stack has been set.
        return callStackWrapper != null ? callStackWrapper.getCallID() : "";
    }

    /**
     * Only logs the persona; it does not change the call.
     */
    private void appendPersonaToCall(Persona persona) {
        Logger.debug(TAG, "appendPersonaToCall " + String.valueOf(persona));
    }

    @Override
    public void sendDTMF(final char dtmf) {

        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                callStackWrapper.sendDTMF(dtmf);
            }
        });
    }

    @Override
    public void setAudioSource(final CallStackWrapper.AudioSource source) {
        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                switch (source) {
                    case BLUETOOTH:
                        callStackWrapper.setBluetoothEnabled(true);
                        break;
                    case SPEAKER:
                        callStackWrapper.setSpeakerPhoneEnabled(true);
                        break;
                    case EARPIECE:
                        callStackWrapper.setDefaultAudio(true);
                        break;
                    default:
                        Logger.debug(TAG, "setAudioSource(): unknown source");
                        break;

                }
            }
        });
    }

    @Override
    public CallStackWrapper.AudioSource getPreviousAudioSource() {
        return callStackWrapper.getPreviousAudioSource();
    }

    @Override
    public void muteMicrophone(final boolean mute) {
        callingExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                callStackWrapper.setMuted(mute);
            }
        });
    }

    @Override
    public boolean isAudioSourceEnabled(CallStackWrapper.AudioSource source) {
        switch (source) {
            case BLUETOOTH:
                return callStackWrapper.isBluetoothEnabled();
            case SPEAKER:
                return callStackWrapper.isSpeakerPhoneEnabled();
            case EARPIECE:
                return callStackWrapper.isDefaultAudioEnabled();
            default:
                Logger.debug(TAG, "isAudioSourceEnabled(): unknown source");
                return false;
        }
    }

    @Override
    public boolean isBluetoothConnected() {
        return callStackWrapper.isBluetoothConnected();
    }

    @Override
    public void onInitializationFailed() {

        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendSetupError(1000);
        }

    }

    @Override
    public void onConnectFailed() {

        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendSetupError(1001);
        }

    }

    @Override
    public void onProxyConfigurationFailed() {

        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendSetupError(1002);
        }

    }

    @Override
    public void onMakeCallStarted(String toAddress) {
        Logger.debug(TAG, "onMakeCallStarted ");
        if (isActiveCallOngoingWithOtherParty(toAddress) && !callStack.isEmpty()) {
            GartaBexCallImpl call = callStack.peek();
            if (call != null) {
                call.setCallState(GartaBexCall.CallState.INITIATED);

                for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                    handler.sendMakeCallStarted(call);
                }

            }

        } else {
            Logger.debug(TAG, "no active call on the callstack with that address " + callStack.size() + " toAddress " + toAddress);
        }
    }

    @Override
    public void onMakeCallFailed(String toAddress) {
        Logger.debug(TAG, "onMakeCallFailed ");
        Logger.debug(TAG, "onMakeCallFailed toAddress " + toAddress);
        if (isActiveCallOngoingWithOtherParty(toAddress)) {

            GartaBexCallImpl call = callStack.pop();
            if (call != null) {
                call.setCallState(GartaBexCall.CallState.FAILED);
                ongoingCallMap.remove(call.getOtherPartyAddress());

                for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                    handler.sendMakeCallError(1005);
                }
            }
        }
    }

    @Override
    public void onCallConnected(String toAddress) {
        Logger.debug(TAG, "onCallConnected ");

        GartaBexCallImpl call = (GartaBexCallImpl) getCall();

        if (call != null) {
            if (call.isIncomingCall()) {
                toAddress = call.getOtherPartyAddress();
            }
        }
        Logger.debug(TAG, "onCallConnected toAddress " + toAddress);
        Logger.debug(TAG, "onCallConnected isActiveCallOngoingWithOtherParty " + isActiveCallOngoingWithOtherParty(toAddress));
        if (isActiveCallOngoingWithOtherParty(toAddress)) {

            // Reached only when the map holds the address, which implies the stack was non-empty
            // when getCall() read it.
            call.setCallState(GartaBexCall.CallState.CONNECTED);
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendConnectCall(call);
            }
        }
    }

    @Override
    public void onIncomingCall(GartaBexCall.CallState callState, String fromAddress, String otherPartyDisplayName, long beginTimestamp,
            String callId, String conversationId) {
        if (Util.isEmpty(fromAddress) || callStackWrapper == null) {
            Logger.debug(TAG, "onIncomingCall(): Ignoring incoming call due to missing or null data");
            return;
        }

        if (callStackWrapper.isPhoneBusy()) {
            Logger.debug(TAG, "onIncomingCall(): callStackWrapper.isPhoneBusy(): " + callStackWrapper.isPhoneBusy());
            return;
        }

        Logger.debug(TAG, "onIncomingCall " + otherPartyDisplayName);
        GartaBexCallImpl call = null;
        if (callStack.size() <= 0) {
            Logger.debug(TAG, "callStack.size() <= 0");
            call = new GartaBexCallImpl(callState, fromAddress, otherPartyDisplayName, true, null, beginTimestamp, callId,
                    conversationId);
            // Pushed on top because it is the only call, so the answer, decline and connect paths
            // all find it with peek.
            callStack.push(call);
            ongoingCallMap.putIfAbsent(fromAddress, call);

            callStackWrapper.startRingingOnIncomingCall();

            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendReceiveIncomingCall(call);
            }

            // Arms the contact listener callbacks, which act only while exactly one incoming call
            // awaits a lookup match.
            increaseCounter();

            // An address whose JID type is JID_TYPE_USER counts as a JID; anything else counts as
            // PSTN_OTHER.
            ContactMethod.ContactMethodType type = getContactMethodTypeForAddress(fromAddress);

            if (ContactMethod.ContactMethodType.JID == type) {
                // Looked up synchronously, then set on the call, and handlers get a second update
                // carrying the caller.
                Persona callerPersona = contactsService.getPersonaByJid(fromAddress);

                // synchronizes with the contact lookup callbacks of the contact listener
                synchronized (contactLookupCallLock) {

                }
                call.setCaller(callerPersona);

                for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                    handler.sendCallUpdated(call);
                }

            } else if (JidUtil.getJidType(fromAddress) == JidUtil.JID_TYPE_USER) {
                ContactMethod searchContactMethod = contactsService.getAndAddContactMethod(null, fromAddress, type, null, null);
                Persona caller = contactsService.searchPersona(searchContactMethod);
                if (caller != null) {
                    appendPersonaToCall(caller);
                }
            }
        } else if (callStack.size() == 1) {

            Logger.debug(TAG, "callStack.size() == 1");
            call = new GartaBexCallImpl(callState, fromAddress, otherPartyDisplayName, true, null, beginTimestamp, callId,
                    conversationId);
            ongoingCallMap.putIfAbsent(fromAddress, call);
            // Example: stack [A]; B rings. A is popped, B pushed, A pushed again, giving [B, A]
            // with A still on top and B waiting.
            GartaBexCall activeCall = callStack.pop();
            callStack.push(call);
            callStack.push((GartaBexCallImpl) activeCall);

            callStackWrapper.vibrateForSecondCall();

            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendReceiveIncomingCall(call);
            }

        } else {// there are two calls at the moment not handled.

            // No call object is created, so the third call is neither tracked nor reported.
            Logger.error(TAG, "There are currently two active calls right now. Let's not handle it.callStack.size() > 2");

        }
    }

    @Override
    public void onIncomingCall(GartaBexCall.CallState callState, String fromAddress, String otherPartyDisplayName, long beginTimestamp) {
        //no-op
    }

    /**
     * Maps the JID type to the contact method type used for caller lookup.
     */
    private ContactMethod.ContactMethodType getContactMethodTypeForAddress(String address) {
        int jidType = JidUtil.getJidType(address);
        // A JID type of JID_TYPE_USER means a JID. Any other value is treated as PSTN_OTHER.
        return jidType != JidUtil.JID_TYPE_USER ? ContactMethod.ContactMethodType.PSTN_OTHER : ContactMethod.ContactMethodType.JID;
    }

    @Override
    public void onCallEnded(String toAddress) {
        Logger.debug(TAG, "onCallEnded, Before callStack size: " + callStack.size());
        Logger.debug(TAG, "onCallEnded, toAddress: " + toAddress);
        if (callStack.size() == 1) {
            Logger.debug(TAG, "onCallEnded ");
            notificationHandler.removeStaticCallNotification();
            // -1 overwrites the stored connect time once no call remains.
            storageWrapper.saveCallConnectedTime(-1);
            GartaBexCallImpl call = callStack.pop();
            call.setCallState(GartaBexCall.CallState.TERMINATED);
            ongoingCallMap.remove(call.getOtherPartyAddress());

            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendEndCall(call);
            }

            try {
                // wait 2 seconds before requesting the call list
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Logger.debug(TAG, "onCallEnded() Thread.sleep InterruptedException");
            }

            //Request Call List from Server.
            fetchCallHistoryIfNeeded();

        } else if (callStack.size() > 1) {

            GartaBexCallImpl call = callStack.pop();
            call.setCallState(GartaBexCall.CallState.TERMINATED);
            ongoingCallMap.remove(call.getOtherPartyAddress());

            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendEndCall(call);
            }

            GartaBexCallImpl active = callStack.peek();
            // Example: active call A ends while B rings beneath it. B becomes top, is still
            // INCOMING, so it moves to CONNECTING and is answered without user action.
            if (active.getCallState() == GartaBexCall.CallState.INCOMING) {
                active.setCallState(GartaBexCall.CallState.CONNECTING);
                callStackWrapper.answerCall(active, getServiceTicket(), getCallerId());
            }
            Logger.debug(TAG, "onCallEnded active call " + active);

            // The remaining call is sent as a fresh incoming call and then as an update, so
            // handlers show it whether or not it was answered just now.
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendReceiveIncomingCall(active);
            }

            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendCallUpdated(active);
            }

        }

        // Also covers an address reported by the stack that differs from the popped call's stored
        // address.
        ongoingCallMap.remove(toAddress);
        Logger.debug(TAG, "onCallEnded, After callStack size: " + callStack.size());
        Logger.debug(TAG, "onCallEnded, ongoingCallMap " + ongoingCallMap);
    }

    @Override
    public void refreshRingtone(String ringTone) {
        if (callStackWrapper != null) {
            callStackWrapper.refreshRingtone(ringTone);
        }
    }

    @Override
    public void dismissInAppCallActivity(final String callingFromNumber) {

        if (!callStack.isEmpty()) {

            GartaBexCallImpl activeCall = getCall(callingFromNumber);

            Logger.debug(TAG, "dismissInAppCallActivity " + (activeCall == null));

            Logger.debug(TAG, "dismissInAppCallActivity callingFromNumber " + callingFromNumber);

            if (activeCall != null) {

                Logger.debug(TAG, "dismissInAppCallActivity callingFromNumber" + callingFromNumber
                        + " activeCall.getOtherPartyAddress() " + activeCall.getOtherPartyAddress());

                String number = activeCall.getOtherPartyAddress();

                if (activeCall.isIncomingCall() && PhoneUtils.isValidPhoneNumber(callingFromNumber)) {
                    number = JidUtil.verifyAndSplitJid(number)[0];
                }

                Logger.debug(TAG, "dismissInAppCallActivity " + String.valueOf(activeCall));
                Logger.debug(TAG, "dismissInAppCallActivity " + callStack.size());

                if (callStackWrapper != null && activeCall != null) {

                    callStackWrapper.stopRinging();

                    if (callStack.size() == 1) {
                        callStackWrapper.declineCall(activeCall);

                    } else if (callStack.size() > 1 && activeCall.getCallState() == GartaBexCall.CallState.INCOMING) {

                        // Same swap as declineCall: the waiting call moves on top before it is
                        // declined, so onCallEnded pops it and leaves the active call.
                        GartaBexCallImpl firstCall = callStack.pop();
                        GartaBexCallImpl secondCall = callStack.pop();

                        callStack.push(firstCall);
                        callStack.push(secondCall);

                        Logger.debug(TAG, "declineCall Second call declined size stack -> " + String.valueOf(callStack));
                        callStackWrapper.declineCall(secondCall);

                    }
                }
            }
        } else {
            Logger.debug(TAG, "no active call on the callstack " + callStack.size());
        }

    }

    @Override
    public void setCallStack(CallStackWrapper stack) {
        callStackWrapper = stack;
        callStackWrapper.addCallStackListener(this);
    }

    @Override
    public void onAudioSourceChanged(CallStackWrapper.AudioSource source, boolean enabled) {
        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendAudioSourceChanged(source, enabled);
        }
    }

    @Override
    public synchronized void onAuthorizationError() {
        Logger.debug(TAG, "onAuthorizationError");

        String serviceTicket = networkService.refreshTicketSync();

        Logger.debug(TAG, "serviceTicket " + serviceTicket);
        if (!callStack.isEmpty()) {
            GartaBexCallImpl activeCall = callStack.peek();
            if (activeCall != null && serviceTicket != null && serviceTicket.length() > 0) {
                callStackWrapper.makeTheDamnCall(activeCall.getOtherPartyAddress(), getCallerId(), serviceTicket);
            } else if (activeCall != null) {
                onMakeCallFailed(activeCall.getOtherPartyAddress());
            } else {
                // A null top entry still fails the attempt, using an empty address.
                onMakeCallFailed("");
            }

        } else {
            Logger.debug(TAG, "no active call on the callstack " + callStack.size());
        }
    }

    @Override
    public void onCallingErrorReceived(Object error) {
        Logger.debug(TAG, "onCallingErrorReceived " + String.valueOf(error));
        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendReceiveCallError(error);
        }
    }

    @Override
    public void onVideoRequestRecieved() {
        synchronized (callingServiceHandlers) {
            for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                handler.sendOnVideoRequestReceived();
            }
        }
    }

    private String getServiceTicket() {

        User user = userService.getLoggedInUser();

        if (user == null) {
            Logger.debug(TAG, "No user is logged in when makeCall(ContactMethod) was called");
            return null;
        }

        return storageWrapper.getTicket(user.getCurrentPersona().getJidContactMethod().getAddress());
    }

    /**
     * Tracked means present in ongoingCallMap, whatever the call's state.
     */
    private boolean isActiveCallOngoingWithOtherParty(String otherPartyAddress) {
        Logger.debug(TAG, "isActiveCallOngoingWithOtherParty otherParty " + otherPartyAddress);
        Logger.debug(TAG, "isActiveCallOngoingWithOtherParty ongoingCallMap " + ongoingCallMap);
        return ongoingCallMap.get(otherPartyAddress) != null;
    }

    /**
     * These three methods synchronize on the service instance, the same monitor
     * onAuthorizationError holds while it refreshes the ticket.
     */
    private synchronized void increaseCounter() {
        callCounter++;
    }

    private synchronized void decreaseCounter() {
        callCounter--;
    }

    /**
     * True only when exactly one incoming call has been counted and no lookup match has yet
     * decremented it.
     */
    private synchronized boolean handleContactLookupCallbacks() {
        return callCounter == 1;
    }

    /**
     * Only onContactUpdated and onSearchFinished act; each attaches a persona to the top call when
     * it matches the caller.
     */
    private class InternalContactsListener implements ContactsListener {

        @Override
        public void onContactUpdated(Contact contact) {

            if (!callStack.isEmpty()) {
                GartaBexCallImpl activeCall = callStack.peek();
                if (handleContactLookupCallbacks() && activeCall != null) {
                    if (contactContainsAddress(contact, activeCall.getOtherPartyAddress())) {
                        Logger.debug(TAG, "onContactUpdated");
                        decreaseCounter();
                        synchronized (contactLookupCallLock) {
                            appendPersonaToCall(contact);
                        }
                    }

                }
            } else {
                Logger.debug(TAG, "no active call on the callstack " + callStack.size());
            }

        }

        @Override
        public void onContactMethodUpdated(ContactMethod contactMethod) {
            // no-op
        }

        @Override
        public void onContactMatchCompleted(Contact match) {
            // no-op
        }

        @Override
        public void onContactsUpdated(List<Contact> contacts) {
            // no-op
        }

        @Override
        public void onSearchFinished(Persona match, ContactMethod contactMethod) {

            if (!callStack.isEmpty()) {

                GartaBexCallImpl activeCall = callStack.peek();
                if (handleContactLookupCallbacks()) {
                    if (activeCall != null && contactMethod != null
                            && contactMethod.getAddress().equalsIgnoreCase(activeCall.getOtherPartyAddress())) {
                        decreaseCounter();
                        synchronized (contactLookupCallLock) {
                            appendPersonaToCall(match);
                        }

                    }

                }
            } else {
                Logger.debug(TAG, "no active call on the callstack " + callStack.size());
            }

        }

        @Override
        public void onContactsLoaded(List<Contact> contacts) {
            // no-op
        }

        @Override
        public void onContactsMatchCompleted() {
            // no-op
        }

        @Override
        public void onFrequentPeopleLoaded(List<ContactMethod> frequents) {
            // no-op
        }

        @Override
        public void onPersonasLoaded(List<Persona> personas) {
            // no-op
        }

        @Override
        public void onFavoritesUpdated() {
            // no-op
        }

        @Override
        public void onFavoritesContactsLoaded(List<ContactMethod> contactMethods) {
            //no-op
        }

    }

    @Override
    public void networkConnected() {
        Persona currentPersona = null;
        if (userService != null && userService.getLoggedInUser() != null) {
            currentPersona = userService.getLoggedInUser().getCurrentPersona();
        }

        if (currentPersona == null) {
            Logger.debug(TAG, "networkConnected(): current persona is null, not connecting to XMPP server");
            return;
        }

        if (hasForegroundingFetchFailed.get()) {
            Logger.debug(TAG, "networkConnected() new GetCallLogTask(currentPersona, true)");
            taskExecutor.execute(new GetCallLogTask(currentPersona, true));
        }
    }

    @Override
    public void networkDisconnected() {
        //no-op
    }

    /**
     * Queues an incremental fetch for the current persona, setting the in-flight flag
     * unconditionally.
     */
    private void fetchCallHistoryIfNeeded() {
        Logger.debug(TAG, "fetchCallHistoryIfNeeded()");
        Persona currentPersona = null;
        if (userService != null && userService.getLoggedInUser() != null) {
            currentPersona = userService.getLoggedInUser().getCurrentPersona();
        }

        if (currentPersona == null) {
            Logger.debug(TAG, "networkConnected(): current persona is null, not connecting to XMPP server");
            return;
        }
        isFetchingCallLogs = true;
        taskExecutor.execute(new GetCallLogTask(currentPersona, false));
    }

    /**
     * Loads the cache from the database once, then fetches from the server and hands a good
     * response to parseCallLogs, which clears the in-flight flag. Each early exit except the
     * authorization failures clears it too.
     */
    private class GetCallLogTask implements Runnable {

        private Persona persona;
        /**
         * True fetches the newest 20 logs before the current time; false fetches logs from the
         * newest stored log's time onward.
         */
        private final boolean isPaginated;

        private GetCallLogTask(Persona currentPersona, boolean isPaginated) {
            super();
            this.persona = currentPersona;
            this.isPaginated = isPaginated;
        }

        @Override
        public void run() {
            long timestamp = System.currentTimeMillis();
            Logger.debug(TAG, "isPaginated: " + isPaginated);
            // Step 1 - Get all database Calls
            if (!hasDatabaseBeenQueried) {
                Logger.debug(TAG, "Database has not been queried, fetch call logs from database.");
                // Cleared under the lock so readers never see a half-emptied list, before the
                // database rows are re-added one by one.
                synchronized (callHistoryLock) {
                    callLogHistory.clear();
                }
                List<CallLog> databaseCallHistory = databaseWrapper.getCallHistory(contactsService);

                if (databaseCallHistory != null && databaseCallHistory.size() > 0) {
                    Logger.debug(TAG, "DatabaseCallHistory not null , databaseCallHistory.size(): " + databaseCallHistory.size());

                    Logger.debug(TAG, "GetCallLogTask() timestamp load took: " + (System.currentTimeMillis() - timestamp));
                    for (CallLog callLog : databaseCallHistory) {
                        addCallLog(callLog);
                    }

                    // Reached only when the database returned rows, so the persona is recorded as
                    // having call logs.
                    if (userService != null && userService.isLoggedIn()) {
                        storageWrapper.saveHasCallLogs(userService.getLoggedInUser().getCurrentPersona(),
                                databaseCallHistory != null && !databaseCallHistory.isEmpty());
                    }
                }

                // Set even when the database was empty, so later tasks go straight to the network.
                hasDatabaseBeenQueried = true;
            }

            // A persona without a JID cannot be queried; the flag is cleared so later fetches are
            // not blocked.
            String connectedUserJid = JidUtil.getJid(persona.getJidContactMethod());
            if (connectedUserJid == null) {
                Logger.debug(TAG, "Skipping call log history query as the connected user is missing a JID");
                isFetchingCallLogs = false;
                return;
            }

            CallLogResponse callLogResponse = null;
            // Step 2 - Network fetch
            if (isPaginated) {
                try {
                    Logger.debug(TAG,
                            "networkService.fetchPaginatedCallLog(connectedUserJid, TimeTrackingUtil.getCurrentTime(), CALL_LOG_FETCH_SIZE), CALL_LOG_FETCH_SIZE: 20");
                    callLogResponse = networkService.fetchPaginatedCallLog(connectedUserJid, TimeTrackingUtil.getCurrentTime(), 20);
                } catch (final GartabexAuthorizationException e) {
                    e.printStackTrace();
                    if (userService != null) {
                        userService.logout();
                    }
                    return;
                }

            } else {
                try {
                    Logger.debug(TAG, "networkService.fetchCallLogs(connectedUserJid,newestCallLogTimeStamp)");
                    // The start time comes from the newest stored log as adjusted by
                    // TimeStampUtils; logs already cached are later skipped by parseCallLogs's
                    // call ID match.
                    long timRequestConv = TimeStampUtils.resetDateToBeginningOfDay(databaseWrapper.getNewestCallLogTimeStamp());
                    Logger.debug(TAG, "request conversation with the following newestCallLogTimeStamp " + timRequestConv);
                    callLogResponse = networkService.fetchCallLogs(connectedUserJid, timRequestConv);
                } catch (final GartabexAuthorizationException e) {
                    e.printStackTrace();
                    if (userService != null) {
                        userService.logout();
                    }
                    return;
                }

                // A non-paginated response with an unsuccessful code ends here without marking the
                // fetch as failed, so networkConnected will not retry it.
                if (callLogResponse != null && !urlHelper.isSuccessful(callLogResponse.getResponseCode())) {
                    isFetchingCallLogs = false;
                    return;
                }
            }

            // Also bails out if the user logged out or lost the persona while the request was
            // running, and marks the fetch as failed so networkConnected retries it.
            if (callLogResponse == null || urlHelper == null || !urlHelper.isSuccessful(callLogResponse) || userService == null
                    || !userService.isLoggedIn() || userService.getLoggedInUser().getCurrentPersona() == null) {
                Logger.debug(TAG,
                        "callLogResponse==null || !urlHelper.isSuccessful(callLogResponse) || userService.getLoggedInUser().getCurrentPersona()==null");
                hasForegroundingFetchFailed.set(true);
                isFetchingCallLogs = false;
                return;
            }

            hasForegroundingFetchFailed.set(false);

            Logger.debug(TAG, "callLogResponse: " + callLogResponse);
            parseCallLogs(callLogResponse, isPaginated);
        }
    }

    /**
     * Records the response time, then merges each server voice call into the cache and database,
     * skipping ones already cached with the same read state. Handlers are notified and the
     * in-flight flag cleared when the response carries data.
     */
    private void parseCallLogs(CallLogResponse responseJSON, boolean loadingThruScrolling) {
        Logger.debug(TAG, "parseCallLogs");
        lastFetchCallLogTimestamp = responseJSON.getResponseTimestamp();
        // Stored before the response is checked, so the query counts as made even when its body
        // holds nothing.
        storageWrapper.saveLastCallLogQueryTimestamp(userService.getLoggedInUser().getCurrentPersona(), lastFetchCallLogTimestamp);

        User user = userService.getLoggedInUser();
        if (user != null) {
            storageWrapper.saveNetworkQueryForCallLogsMade(user.getCurrentPersona(), true);
        }

        if (responseJSON == null) {
            return;
        }
        if (responseJSON.getResponseBody() == null) {
            return;
        }
        CallLogResponse.CallHistory callLogsResponse = responseJSON.getResponseBody();
        if (callLogsResponse.getData() == null) {
            reportCallHistoryListObtained();
            isFetchingCallLogs = false;
            return;
        }
        if (callLogsResponse.getData().getVoiceCalls() == null) {
            reportCallHistoryListObtained();
            isFetchingCallLogs = false;
            return;
        }
        CallLogResponse.VoiceCall[] voiceCalls = callLogsResponse.getData().getVoiceCalls();
        // Update each VoiceCall
        // An empty page (an older one fetched on scrolling, say) leaves a persona with cached calls having call logs.
        if (user != null) {
            storageWrapper.saveHasCallLogs(user.getCurrentPersona(), voiceCalls.length > 0 || !callLogHistory.isEmpty());
        }
        if (voiceCalls != null && voiceCalls.length > 0) {
            for (CallLogResponse.VoiceCall voiceCall : voiceCalls) {
                CallLogResponse.VoiceCallParty[] voiceCallParties = voiceCall.getVoiceCallParties();
                // Matched by call ID against the cache; a hit whose read state equals the server's
                // needs no work.
                CallLogImpl existCallLogImpl = (CallLogImpl) findCallLogByCallId(voiceCall.getCallid());
                boolean newReadStatus = getCallPartyStatus(voiceCallParties);
                if (existCallLogImpl != null && existCallLogImpl.isRead() == newReadStatus) {
                    Logger.debug(TAG, "CallLog already cached in the database. Call ID: " + existCallLogImpl.getCallId());
                    // fill in a missing call id
                    if (Util.isEmpty(existCallLogImpl.getCallId())) {
                        existCallLogImpl.setCallId(voiceCall.getCallid());
                        // Update the callId in Database.
                        databaseWrapper.saveCallLog(existCallLogImpl);
                    }
                    continue;
                }

                // A cached log whose read state changed is rebuilt below and re-added; addCallLog
                // replaces the equal entry when the read flags differ.
                if (existCallLogImpl != null) {
                    Logger.debug(TAG, "parsing existing calllog");
                }

                CallLogImpl callLog;
                // No media URL makes a plain call log; any URL makes a voicemail, with asset type
                // VoiceMail, MIME type audio/mp4 and an empty key as defaults.
                if (voiceCall.getMediaUrl() == null || voiceCall.getMediaUrl().length() == 0) {
                    callLog = new CallLogImpl();
                } else if (voiceCall.getMediaUrl() == null) {
                    callLog = new CallLogImpl();
                } else {
                    callLog = new VoiceMailCallLogImpl();
                    if (voiceCall.getMediaAssetType() != null) {
                        ((VoiceMailCallLogImpl) callLog).setAssetType(voiceCall.getMediaAssetType());
                    } else {
                        ((VoiceMailCallLogImpl) callLog).setAssetType(ImageLoaderService.MultiMediaAssetType.VoiceMail.toString());
                    }
                    if (voiceCall.getMediaUrl() != null) {
                        ((VoiceMailCallLogImpl) callLog).setVoicemailUrl(voiceCall.getMediaUrl());
                    }
                    if (voiceCall.getMediaMimeType() != null) {
                        ((VoiceMailCallLogImpl) callLog).setMimeType(voiceCall.getMediaMimeType());
                    } else {
                        ((VoiceMailCallLogImpl) callLog).setMimeType("audio/mp4");
                    }
                    if (voiceCall.getMediaKey() != null) {
                        ((VoiceMailCallLogImpl) callLog).setKey(voiceCall.getMediaKey());
                    } else {
                        ((VoiceMailCallLogImpl) callLog).setKey("");
                    }
                }
                // Only calls with exactly two parties are handled; others are not cached or saved.
                if (voiceCallParties == null || voiceCallParties.length != 2) {
                    continue; // if there are not two voiceCallParties, then
                    // don't handle it.
                }
                for (CallLogResponse.VoiceCallParty voiceCallParty : voiceCallParties) {
                    if (voiceCallParty == null) {
                        continue;
                    }

                    String jid = "";
                    if (!Util.isEmpty(voiceCallParty.getJid())) {
                        jid = voiceCallParty.getJid();
                    }
                    // The party matching the logged-in persona's JID supplies the call's metadata;
                    // if that party is marked deleted the metadata stays unset, for the checks
                    // below to judge.
                    if (jid.equals(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress())) {
                        if (voiceCallParty.isDeleted()) {
                            continue;
                        }
                        callLog.setId(voiceCall.getId());
                        callLog.setCallId(voiceCall.getCallid());
                        callLog.setCallTimeStamp(voiceCall.getCreated());
                        callLog.setConversationId(voiceCall.getConversationId());
                        callLog.setAsRead(voiceCallParty.isRead());
                        callLog.setDuration(voiceCall.getDuration());
                        callLog.setCost(voiceCall.getCost());
                        // A caller always gets OUTGOING, missed or not; the callee gets MISSED
                        // when missed and INCOMING otherwise.
                        if (voiceCall.isMissedCall()) {
                            if (voiceCallParty.isCaller()) {
                                callLog.setCallType(CallLog.CallType.OUTGOING);
                            } else {
                                callLog.setCallType(CallLog.CallType.MISSED);

                            }
                        } else {
                            if (voiceCallParty.isCaller()) {
                                callLog.setCallType(CallLog.CallType.OUTGOING);
                            } else {
                                callLog.setCallType(CallLog.CallType.INCOMING);
                            }
                        }
                    } else {
                        // The non-matching party supplies the other address, resolved to a contact
                        // method by JID.
                        callLog.setOtherPartyAddress(jid);
                        callLog.setOtherPartyContactMethod(contactsService.getContactMethodByJid(jid));
                    }

                }
                // A log missing call ID, type, conversation ID or other party, or with a negative
                // cost, duration or timestamp, is neither cached nor saved.
                if (Util.isEmpty(callLog.getCallId()) || callLog.getCallType() == null || Util.isEmpty(callLog.getCallType().name())
                        || Util.isEmpty(callLog.getConversationId()) || callLog.getCost() < 0 || callLog.getDuration() < 0
                        || callLog.getCallTimeStamp() < 0 || Util.isEmpty(callLog.getOtherPartyAddress())) {
                    continue;
                }

                // Cached first and then saved, so the in-memory list reflects the log even before
                // the database write finishes.
                addCallLog(callLog);
                Logger.debug(TAG, "Saving Calllog into database. CallLog Call ID: " + callLog.getCallId());
                databaseWrapper.saveCallLog(callLog);
            }
            Logger.debug(TAG, "Checked both database and network, callLogHistory.size(): " + callLogHistory.size());
        }
        reportCallHistoryListObtained();
        isFetchingCallLogs = false;
    }

    /**
     * Returns the read flag of the logged-in persona's party; a deleted or missing own party gives
     * false, so such a log compares as unread.
     */
    private boolean getCallPartyStatus(CallLogResponse.VoiceCallParty[] voiceCallParties) {
        if (voiceCallParties != null) {
            for (CallLogResponse.VoiceCallParty callParty : voiceCallParties) {
                if (callParty == null || userService.getLoggedInUser() == null
                        || userService.getLoggedInUser().getCurrentPersona() == null) {
                    continue;
                }
                if (userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress().equals(callParty.getJid())) {
                    if (callParty.isDeleted()) {
                        continue;
                    }
                    return callParty.isRead();
                }
            }
        }
        return false;
    }

    private boolean isCallLogDeleted(CallLogResponse.VoiceCallParty[] voiceCallParties) {
        String loggedInJID = userService.getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
        if (voiceCallParties != null && loggedInJID != null) {
            for (CallLogResponse.VoiceCallParty callParty : voiceCallParties) {
                if (callParty.getJid().equalsIgnoreCase(loggedInJID)) {
                    return callParty.isDeleted();
                }
            }
        }
        return false;
    }

    @Override
    public ArrayList<CallLog> getCallLogHistory() {
        ArrayList<CallLog> resultCallLogList = new ArrayList<CallLog>();
        synchronized (callHistoryLock) {
            resultCallLogList.addAll(callLogHistory);
        }
        if (resultCallLogList.size() != callLogHistory.size()) {
            Logger.debug(TAG, "something wrong here buddy " + resultCallLogList.size());
        }
        return resultCallLogList;
    }

    @Override
    public ArrayList<CallLog> getMissedCallLogHistory() {
        ArrayList<CallLog> resultCallLogList = new ArrayList<CallLog>();
        synchronized (callHistoryLock) {
            resultCallLogList.addAll(missedCallLogHistory);
        }
        return resultCallLogList;
    }

    @Override
    public ArrayList<CallLog> getVoicemailCalls() {
        ArrayList<CallLog> voicemailCalls = new ArrayList<CallLog>();
        synchronized (callHistoryLock) {
            voicemailCalls.addAll(voiceMailList);
        }
        Collections.sort(voicemailCalls, new Comparator<CallLog>() {
            @Override
            public int compare(CallLog lhs, CallLog rhs) {
                Long lhsTime = lhs.getCallTimeStamp();
                Long rhsTime = rhs.getCallTimeStamp();

                return rhsTime.compareTo(lhsTime);
            }
        });
        return voicemailCalls;
    }

    @Override
    public void getCallLogList() {
        Logger.debug(TAG, "getCallLogList()");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                CallLog oldestCallLog = getOldestCallLog();
                if (oldestCallLog == null) {
                    Logger.debug(TAG, "oldestCallLog is null");
                    reportCallHistoryFetched();
                    return;
                }
                if (userService == null || !userService.isLoggedIn()) {
                    Logger.debug(TAG, "userService is null OR user is logged out");
                    reportCallHistoryFetched();
                    return;
                }

                Persona persona = userService.getLoggedInUser().getCurrentPersona();
                if (persona == null || persona.getJidContactMethod() == null) {
                    Logger.debug(TAG, "persona is null OR persona.getJidContactMethod is null");
                    reportCallHistoryFetched();
                    return;
                }
                long timeStamp = oldestCallLog.getCallTimeStamp();
                Logger.debug(TAG, "timeStamp " + timeStamp);
                CallLogResponse callLogResponse = null;
                if (networkService != null) {
                    try {
                        callLogResponse = networkService.fetchPaginatedCallLog(JidUtil.getJid(persona.getJidContactMethod()), timeStamp,
                                20);
                    } catch (GartabexAuthorizationException e) {
                        Logger.error(TAG, e);
                        userService.logout();
                        return;
                    }
                } else {
                    Logger.debug(TAG, "networkService is null");
                    reportCallHistoryFetched();
                    return;
                }

                if (callLogResponse == null || urlHelper == null || !urlHelper.isSuccessful(callLogResponse)) {
                    Logger.debug(TAG, "callLogResponse is null OR urlHelper is null OR callLogResponse was unsuccessful");
                    reportCallHistoryFetched();
                    return;
                }

                parseCallLogs(callLogResponse, true);

                reportCallHistoryFetched();
            }
        });
    }

    /**
     * The cache is newest first, so the last element is the oldest; null when empty.
     */
    private CallLog getOldestCallLog() {
        if (callLogHistory != null) {
            int size = callLogHistory.size();
            if (size > 0) {
                return callLogHistory.get(size - 1);
            }
        }
        return null;
    }

    @Override
    public void getCallLogsByConversationId(final String conversationId, final ArrayList<CallLog> callHistoryInConversation) {

        Logger.debug(TAG, "geCallLogsByConversationId" + conversationId);
        if (conversationId == null || conversationId.length() < 0) {
            return;
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (callHistoryInConversation != null && callHistoryInConversation.size() > 0) {
                    CallLog oldestCall = null;
                    oldestCall = callHistoryInConversation.get(0);
                    try {
                        CallLogResponse callLogResponse = networkService.fetchPaginatedCallLogWithConversationId(
                                JidUtil.getJid(userService.getLoggedInUser().getCurrentPersona().getJidContactMethod()), conversationId,
                                oldestCall.getCallTimeStamp(), 20);
                        if (callLogResponse == null || callLogResponse.getResponseBody() == null
                                || !urlHelper.isSuccessful(callLogResponse)) {
                            return;
                        }
                        if (callLogResponse.getResponseBody().getData() == null
                                || callLogResponse.getResponseBody().getData().getVoiceCalls() == null
                                || callLogResponse.getResponseBody().getData().getVoiceCalls().length < 20) {
                            Logger.debug(TAG, "call logs fully loaded true");
                            parseCallLogs(callLogResponse, true);
                        } else {
                            parseCallLogs(callLogResponse, true);
                        }

                    } catch (GartabexAuthorizationException e) {
                        e.printStackTrace();
                        userService.logout();
                    }
                }

            }
        });
    }

    @Override
    public void markCallLogAsRead(final List<CallLog> callLogList, final Persona persona, final boolean isRead) {

        // update Calllog state
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                Logger.debug(TAG, "markCallLogAsRead()");

                if (userService.getLoggedInUser() == null) {
                    Logger.debug(TAG, "markCallLogAsRead(): no user logged in, ignoring conversation delete request");
                    return;
                }

                // mark call log as read from db
                databaseWrapper.markCallLogAsRead(callLogList);

                // mark call log as read for server
                try {
                    networkService.markCallLogsRead(callLogList, persona, isRead);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    userService.logout();
                    return;
                }

                // mark call log as read for cache
                for (CallLog callLog : callLogList) {
                    markCallLogAsRead(callLog);
                }

                // refresh listeners
                if (callLogList.size() > 0) {
                    Logger.debug(TAG, "markCallLogAsRead now refresh screen.");
                    reportCallHistoryListObtained();
                }

            }
        });
    }

    @Override
    public void markCallLogAsReadFromService(final String callId, final Persona persona, final boolean isRead) {

        // update Calllog state
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                Logger.debug(TAG, "markCallLogAsRead()");

                if (userService.getLoggedInUser() == null) {
                    Logger.debug(TAG, "markCallLogAsRead(): no user logged in, ignoring conversation delete request");
                    return;
                }

                // mark call log as read for server
                try {
                    networkService.markCallLogsRead(callId, persona, isRead);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    userService.logout();
                    return;
                }

                // refresh listeners
                Logger.debug(TAG, "markCallLogAsRead now refresh screen.");
                reportCallHistoryListObtained();

            }
        });
    }

    /**
     * Matches cached entries by call ID and turns unread ones read; null entries are skipped.
     */
    private void markCallLogAsRead(CallLog callLog) {
        synchronized (callHistoryLock) {
            for (CallLog callLogHistoryItem : callLogHistory) {
                if (callLog == null || callLogHistoryItem == null) {
                    continue;
                }
                if (callLog.getCallId().equals(callLogHistoryItem.getCallId()) && !callLogHistoryItem.isRead()) {
                    callLogHistoryItem.setAsRead(true);
                }
            }
        }
    }

    @Override
    public void removeCallLogs(final List<CallLog> callLogList) {

        executorService.execute(new Runnable() {
            @Override
            public void run() {

                Logger.debug(TAG, "removeCallLogs()");
                User user = userService.getLoggedInUser();
                List<String> notDeletedCallList = new ArrayList<String>();

                if (user == null) {
                    Logger.debug(TAG, "removeCallLogs(): no user logged in, ignoring conversation delete request");
                    return;
                }

                List<String> specificCallLogsDeletedIds = new ArrayList<String>();
                boolean deleteSuccessfull = false;
                // Remove CallLog From Network
                try {
                    deleteSuccessfull = networkService.deleteCallLogs(callLogList, user, true);
                } catch (GartabexAuthorizationException e) {
                    e.printStackTrace();
                    userService.logout();
                    return;
                }

                for (CallLog callLog : callLogList) {
                    String callId = null;
                    if (callLog != null) {
                        callId = callLog.getCallId();
                        // Remove CallLog from Database
                        if (deleteSuccessfull) {
                            databaseWrapper.removeCallLog(callLog);
                        }
                    }
                    if (callId != null) {
                        if (deleteSuccessfull) {
                            specificCallLogsDeletedIds.add(callId);
                            // Remove call log from the cache
                            removeCallLog(callLog);
                        } else {
                            notDeletedCallList.add(callId);
                        }
                    }
                }

                // Once the cache is empty the persona is recorded as having no call logs.
                synchronized (callHistoryLock) {
                    if (callLogHistory.isEmpty()) {
                        storageWrapper.saveHasCallLogs(user.getCurrentPersona(), false);
                    }
                }

                if (specificCallLogsDeletedIds.size() > 0) {
                    reportCallHistoryListObtained();
                }

                for (BaseCallingServiceHandler handler : callingServiceHandlers) {
                    handler.sendCallHistoryDeleted(notDeletedCallList);
                }
            }
        });

    }

    @Override
    public ArrayList<CallLog> getCallLogsByConversationIdFromDatabase(String conversationId) {
        if (databaseWrapper == null || contactsService == null || conversationId == null) {
            Logger.debug(TAG,
                    "getCallLogsByConversationIdFromDatabase(String conversationId) -- databaseWrapper is null OR contactsService is null OR conversationId is null");
            return null;
        }
        Logger.debug(TAG, "getCallLogsByConversationIdFromDatabase(String conversationId) -- conversation id: " + conversationId);
        return databaseWrapper.getCallHistoryByConversationId(contactsService, conversationId);
    }

    @Override
    public boolean hasCurrentPersonaHasCallLogs() {
        if (userService != null) {
            User user = userService.getLoggedInUser();
            if (user == null) {
                return false;
            }
            Persona currentPersona = user.getCurrentPersona();
            boolean networkQueryForCallsLogsMade = storageWrapper.hasNetworkQueryForCallsLogsBeenMade(currentPersona);
            boolean hasCallLogsInDatabase = storageWrapper.hasCallLogs(currentPersona);
            if ((hasCallLogsInDatabase && networkQueryForCallsLogsMade) || (hasCallLogsInDatabase && !networkQueryForCallsLogsMade)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of the cache under the lock; entries without a call ID never match.
     */
    private CallLog findCallLogByCallId(String callId) {
        synchronized (callHistoryLock) {
            if (callId == null || callLogHistory == null) {
                return null;
            }
            for (CallLog callLog : callLogHistory) {
                if (callLog != null && !Util.isEmpty(callLog.getCallId()) && callLog.getCallId().equals(callId)) {
                    return callLog;
                }
            }
        }
        return null;
    }

    /**
     * Adds the log if no equal entry exists, or replaces an equal entry whose read flag differs,
     * then re-sorts the whole cache and files the log into the voicemail or missed list.
     */
    private void addCallLog(CallLog callLog) {
        synchronized (callHistoryLock) {
            if (!callLogHistory.contains(callLog)) {
                callLogHistory.add(callLog);
            } else {
                int index = callLogHistory.indexOf(callLog);
                CallLog existingCallLog = callLogHistory.get(index);
                if (existingCallLog.isRead() != callLog.isRead()) {
                    Logger.debug(TAG, "replacing calllog");
                    callLogHistory.set(index, callLog);
                }
            }
            // newest first
            Collections.sort(callLogHistory, new Comparator<CallLog>() {
                @Override
                public int compare(CallLog object1, CallLog object2) {

                    long timeStampOfObject1 = object1.getCallTimeStamp();

                    long timeStampOfObject2 = object2.getCallTimeStamp();

                    // Arguments are reversed to sort newest first: timestamps 100 and 200 compare
                    // as 200 against 100, giving 1, so the 200 log comes first.
                    return compareLongValues(timeStampOfObject2, timeStampOfObject1);

                }
            });

            // A voicemail goes only to the voicemail list, even when its call type is MISSED.
            if (callLog instanceof VoiceMailCallLog) {
                if (!voiceMailList.contains(callLog)) {
                    voiceMailList.add(callLog);
                }
            } else if (callLog.getCallType() == CallLog.CallType.MISSED) {
                if (!missedCallLogHistory.contains(callLog)) {
                    missedCallLogHistory.add(callLog);
                }
                Collections.sort(missedCallLogHistory, new Comparator<CallLog>() {
                    @Override
                    public int compare(CallLog object1, CallLog object2) {

                        long timeStampOfObject1 = object1.getCallTimeStamp();

                        long timeStampOfObject2 = object2.getCallTimeStamp();

                        return compareLongValues(timeStampOfObject2, timeStampOfObject1);

                    }
                });
            }
        }
    }

    /**
     * Removes the log from the cache and from whichever subset list its type puts it in.
     */
    private void removeCallLog(CallLog callLog) {
        synchronized (callHistoryLock) {
            callLogHistory.remove(callLog);
            if (callLog.getCallType() == CallLog.CallType.MISSED) {
                missedCallLogHistory.remove(callLog);
            }
            if (callLog instanceof VoiceMailCallLog) {
                voiceMailList.remove(callLog);
            }
        }
    }

    private void onCallLogLoaded(boolean sendBroadcast) {
        if (sendBroadcast) {
            reportCallHistoryListObtained();
        }
    }

    /**
     * Tells handlers the cached lists changed; they read them back through the getters.
     */
    private void reportCallHistoryListObtained() {
        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendCallHistoryObtained();
        }
    }

    /**
     * Signals that an older-page fetch ended, whether or not it added logs.
     */
    private void reportCallHistoryFetched() {
        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendCallHistoryFetched();
        }
    }

    private void reportCallLogsUpdated(String callId) {
        for (BaseCallingServiceHandler handler : callingServiceHandlers) {
            handler.sendCallLogsUpdated(callId);
        }
    }

    /**
     * Returns -1, 0 or 1 instead of subtracting, so very distant long values cannot overflow the
     * int result.
     */
    private int compareLongValues(long value1, long value2) {
        return value1 < value2 ? -1 : (value1 == value2 ? 0 : 1);
    }

    /**
     * Case-insensitive match against each of the contact's methods; a null contact never matches.
     */
    private boolean contactContainsAddress(Contact contact, String address) {
        if (contact != null) {
            for (ContactMethod cm : contact.getContactMethods()) {
                if (address.equalsIgnoreCase(cm.getAddress())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void stopRingSound() {
        GartaBexCallImpl activeCall = callStack.isEmpty() ? null : callStack.peek();
        if (activeCall != null && activeCall.getCallState() == GartaBexCall.CallState.INCOMING) {
            callStackWrapper.stopRinging();
        }
    }

    @Override
    public void stopRingerSoundOnPressingVolumeButton() {

        if (!callStack.isEmpty()) {
            GartaBexCallImpl activeCall = callStack.peek();
            if (activeCall != null && activeCall.getCallState() == GartaBexCall.CallState.INCOMING) {
                callStackWrapper.stopRingerSoundOnPressingVolumeButton();
            }
        } else {
            Logger.debug(TAG, "no active call on the callstack " + callStack.size());
            callStackWrapper.stopRingerSoundOnPressingVolumeButton();
        }

    }

    @Override
    public boolean isNativeCallActive() {
        return callStackWrapper != null ? callStackWrapper.isPhoneBusy() : false;
    }

    @Override
    public void destroy() {
        callStackWrapper = null;
        userService = null;
        storageWrapper = null;
        executorService = null;
        callingServiceHandlers.clear();
        callStack.clear();
        callLogHistory.clear();
        missedCallLogHistory.clear();
        hasDatabaseBeenQueried = false;
        isFetchingCallLogs = false;
        contactsService.unregisterContactsListener(contactsListener);
        callingExecutorService.shutdownNow();
        taskExecutor.shutdownNow();
    }
}
