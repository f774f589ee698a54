/*
 * Wraps a Linphone SIP core as the app's CallStackWrapper. initializeCallStack copies raw
 * resources into app storage, builds one static LinphoneCore, configures codecs, transports, STUN
 * and echo cancellation, starts a 500 ms Timer that drives iterate(), and then calls connect to
 * install auth info and a proxy config. Outgoing calls go through makeTheDamnCall. answerCall
 * either accepts a held INVITE or places its own INVITE to a fixed answer address, depending on
 * SHOULD_BE_REGISTERED_ALWAYS. The inner listener turns core call states into CallStackListener
 * callbacks, tracks activeCall under activeCallLock and resets audio, notifications and the call
 * player when a call ends. Core calls are serialized on linphoneLock, mediaManager is created
 * lazily by several methods, and tearDown or destroy stop the timer before the core is destroyed.
 */
package com.gartabex.android.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.util.MvnoUtil;
import com.gartabex.android.util.PackageUtils;
import com.gartabex.android.voice.bluetooth.BluetoothManager;
import com.gartabex.data.GartaBexCall;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;
import com.gartabex.voice.CallStackWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphonePlayer;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class LinphoneCallStack implements CallStackWrapper, GartaBexAPI.NetworkConnectionListener, GartaBexAPI.StateChangeListener {

    private static final String TAG = LinphoneCallStack.class.getName();
    private static final String DEBUG_LOG_TAG = "LinphoneCore";
    /**
     * Static, so every instance shares one core: initializeCallStack returns early while it is
     * non-null, and tearDown destroys it and sets it back to null.
     */
    private static LinphoneCore mLinphoneCore = null;
    /**
     * Held around core operations such as iterate, invites, proxy changes and termination, so the
     * timer thread's iterate() does not interleave with those calls.
     */
    private static final Object linphoneLock = new Object();

    /**
     * These three names are appended to getFilesDir(); copyAssetsFromPackage fills those files
     * from raw resources before the core is created.
     */
    private static final String LINPHONE_CONFIG = "/linphonerc";
    private static final String RINGBACK_SOUND = "/ringback.wav";
    private static final String ROOT_CERT = "/linphone_rootca.pem";
    /**
     * Passed to the NAT policy in initializeCallStack; the STUN host itself comes from
     * getStunServer.
     */
    private static final boolean IS_STUN_ENABLED = true;
    private static final boolean IS_TLS_ENABLED = true;
    /**
     * One STUN host per backend environment; getStunServer picks between them from the stored
     * environment.
     */
    private static final String STUN_SERVER_SANDBOX = "stun.sbx.example";
    private static final String STUN_SERVER_STAGE = "stun.stg.example";
    private static final String STUN_SERVER_PROD = "stun.prd.example";
    
    /**
     * Both start empty and are filled in initializeCallStack from urlHelper.getCallingServer(),
     * with the domain equal to the proxy. createLinphoneAuthInfo and createLinphoneProxyConfig
     * read them, so connect must run after initialization.
     */
    private static String SIP_PROXY = "";
    private static String SIP_DOMAIN = "";
    /**
     * Realm handed to createAuthInfo together with SIP_DOMAIN.
     */
    private static String SIP_REALM = "Gogii";

    /**
     * In unregistered mode answerCall dials this address to pick up a call, and
     * isIncomingCallingAddress compares a remote address against "sip:" plus this value.
     */
    private static final String ANSWER_SIP_ADDRESS = "*78@app.example";
    /**
     * Custom SIP header names attached to outgoing INVITEs by makeCall and answerCall.
     */
    private static final String CALL_HOST_HEADER = "X-HOST";
    private static final String CAS_TICKET_HEADER = "X-CAS-ST";
    private static final String PACKAGE_NAME_HEADER = "X-CLIENT-ID";
    private static final String CALLER_ID_HEADER = "X-NPCID";
    private static final String USER_AGE_HEADER = "X-USER-AGE";
    private static final String ADULT_STATUS_HEADER = "X-ADULT-STATUS";
    private static final String PLATFORM_HEADER = "X-Platform";

    /**
     * X-MVNOStatus is sent by both call paths; X-PID carries the pick-up id and is sent only by
     * answerCall.
     */
    private static final String MVNO_HEADER = "X-MVNOStatus";
    private static final String PICK_ID_HEADER = "X-PID";

    /**
     * Written as-is into the core's signaling Transports by setTransportLayer; TLS gets -1, while
     * TCP and UDP share 0.
     */
    public static final int TLS_TRANSPORT_PORT = -1;
    public static final int TCP_TRANSPORT_PORT = 0;
    public static final int UDP_TRANSPORT_PORT = 0;

    /**
     * Passed to setIncomingTimeout during initialization.
     */
    private static final int INCOMING_TIMEOUT = 30;

    /**
     * Nothing in this class assigns it, so it stays false. Its branches choose between accepting
     * or declining an INVITE held in activeCall (true) and answering by dialing ANSWER_SIP_ADDRESS
     * with registration switched off (false).
     */
    private static boolean SHOULD_BE_REGISTERED_ALWAYS = false;

    /**
     * Gates the debug logging in the listener callbacks that do no other work.
     */
    private static final boolean DEBUG_LINPHONE_CORE = true;
    /**
     * Seconds. A call that lasts 45 s after Connected increments the successful-call counter in
     * CallEnd; a call that lasts 29 s does not.
     */
    private static final long RATE_US_CALL_DURATION = 30;
    /**
     * Milliseconds between two network-change analytics events during a call. An event at t is
     * logged, a change at t+300 is skipped and a change at t+500 is logged again.
     */
    private static final long CONNECTION_CHANGED_TOLERANCE = 400;

    /**
     * Wall-clock time of the last network event logged by updateNetworkReachability.
     */
    private long previousConnectionChangeTime = 0;
    private Context mContext = null;
    /**
     * Set by copyAssetsFromPackage and passed as the factory config to createLinphoneCore; it
     * stays null when the app has no files directory.
     */
    private String linphoneFactoryConfigFile = null;
    /**
     * Created on the main looper by setTimerTask. tearDown and changedToBackgroundWithDelay cancel
     * it and set it to null, and a null value makes answerCall and makeTheDamnCall call
     * setTimerTask again.
     */
    private Timer mTimer;
    /**
     * Counts consecutive 403 call errors. OutgoingRinging and Connected reset it to 0.
     */
    private int authenticationRetries = 0;
    /**
     * Cleared on each incoming call and set on Connected from the remote Call-ID header. getCallID
     * returns it, and updateNetworkReachability logs it.
     */
    private String SIPCallId = "";
    /**
     * Guards activeCall. The listener sets activeCall on IncomingReceived, makeCall and answerCall
     * set it when they invite, and CallReleased clears it only when the released call is the
     * tracked one.
     */
    private final Object activeCallLock = new Object();
    private LinphoneCall activeCall = null;
    private GartaBexApplication gartaBexApplication = null;

    private boolean isNetworkConnected;

    /**
     * Keyed by the JID passed to connect. They stop connect from adding the same auth info or
     * proxy config twice; disconnect and tearDown remove entries.
     */
    private HashMap<String, LinphoneAuthInfo> authInfoHashMap;
    private HashMap<String, LinphoneProxyConfig> proxyConfigHashMap;
    private HashMap<String, File> emojitonesHashMap;

    /**
     * A synchronizedList still needs manual locking while it is iterated, which is why every loop
     * over listeners below holds the list's own monitor.
     */
    private final List<CallStackListener> callStackListeners;
    /**
     * Written only by phoneStateListener: true while a regular phone call is ringing or off-hook.
     */
    private boolean isPhoneBusy = false;

    /**
     * -1 means no network has been seen yet; updateNetworkReachability compares against it to tell
     * "net_gain" from "switch".
     */
    private int mLastNetworkType = -1;

    /**
     * Registered as a receiver in initializeCallStack and unregistered in tearDown, which sets it
     * to null if unregistering throws.
     */
    private BluetoothManager bluetoothReceiver = new BluetoothManager();
    private AudioManager audioManager;
    /**
     * Created in initializeCallStack or lazily by answerCall, isBluetoothConnected,
     * startRingingOnIncomingCall and vibrateForSecondCall. isMicMuted, setMuted, setSource and
     * playEmojitone dereference it without creating it.
     */
    private MediaManager mediaManager;
    /**
     * Single worker thread that runs the delayed background timer shutdown.
     */
    private final ExecutorService executorService;
    /**
     * setTimerTask posts through this handler, so mTimer is checked and created on the main
     * thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Player of the connected call, used by playEmojitone; the release, end and error branches
     * close it and set it to null.
     */
    private LinphonePlayer currentCallLinphonePlayer = null;

    private GartaBexAPI gartaBexAPI;
    private final UrlHelper urlHelper;

    /**
     * Last username given to connect; destroy passes it to tearDown.
     */
    private String jidToConnect = null;

    /**
     * Receives every core callback. Only callState changes state or notifies CallStackListeners;
     * the other callbacks log or do nothing.
     */
    private class LinphoneCallStackListener implements LinphoneCoreListener {

        @Override
        public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "globalState");
            }
        }

        @Override
        public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "configuringStatus");
            }
        }

        @Override
        public void displayStatus(LinphoneCore lc, String message) {
        }

        @Override
        public void messageReceived(
                LinphoneCore lc,
                LinphoneChatRoom room, final LinphoneChatMessage message) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "messageReceived 1" + message.getAppData());
                Logger.debug(TAG, "messageReceived 2" + message.getText());
            }

        }

        @Override
        public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "callStatsUpdated");
            }
        }

        @Override
        public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "callEncryptionChanged");
            }
        }

        @Override
        public void notifyPresenceReceived(final LinphoneCore lc, final LinphoneFriend friend) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "notifyPresenceReceived");
            }
        }

        /**
         * Calls without a non-empty remote URI are ignored outright. In every other case the state
         * selects one branch, and several states fall through with no work.
         */
        @Override
        public void callState(final LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State cstate, final String message) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "callState " + cstate.toString());
            }
            if(call.getRemoteAddress() != null && !TextUtils.isEmpty(call.getRemoteAddress().asStringUriOnly())) {

                if(cstate == LinphoneCall.State.Idle || cstate == LinphoneCall.State.CallIncomingEarlyMedia) {

                } else if(cstate == LinphoneCall.State.IncomingReceived) {
                    // Cleared so getCallID does not report the previous call's id while the new
                    // one rings.
                    SIPCallId = "";

                    // Only registered mode rings from the SIP INVITE itself; otherwise ringing is
                    // driven from outside through startRingingOnIncomingCall.
                    if(SHOULD_BE_REGISTERED_ALWAYS) {
                        mediaManager.startRinging();
                    }

                    // Stored so answerCall, terminateCall and declineCall can act on this INVITE.
                    synchronized (activeCallLock) {
                        activeCall = call;
                    }

                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            // The mapping yields INCOMING while the call is still in
                            // IncomingReceived; the timestamp is wall-clock milliseconds.
                            listener.onIncomingCall(mapLinphoneCallStateToSDKState(call.getState()), getOtherPartyAddress(call.getRemoteAddress()), call.getRemoteAddress().getDisplayName(), System.currentTimeMillis());
                        }
                    }
                } else if (cstate == LinphoneCall.State.OutgoingInit) {
                    mediaManager.setAudioInCall(false);
                } else if (cstate == LinphoneCall.State.OutgoingEarlyMedia || cstate == LinphoneCall.State.OutgoingEarlyMedia) {
                } else if (cstate == LinphoneCall.State.CallUpdatedByRemote) {

                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            // A remote re-INVITE is reported to listeners as a video request;
                            // nothing here accepts or refuses the update.
                            listener.onVideoRequestRecieved();
                        }
                    }
                } else if (cstate == LinphoneCall.State.OutgoingRinging) {
                    // Reaching ringing means the request got past authorization, so later 403s
                    // start a fresh retry count.
                    authenticationRetries = 0;
                } else if (cstate ==  LinphoneCall.State.OutgoingProgress) {

                } else if (cstate == LinphoneCall.State.Connected) {
                    // Ringing is stopped and the player is captured before the identity check, so
                    // they happen even when the event is then ignored.
                    mediaManager.setAudioInCall(false);
                    authenticationRetries = 0;
                    mediaManager.stopRinging();
                    currentCallLinphonePlayer = call.getPlayer();
                    LinphoneCall connectedActiveCall;
                    synchronized (activeCallLock) {
                        // A Connected event from a call other than the tracked one, for example
                        // one replaced by a newer invite, must not overwrite SIPCallId or notify
                        // listeners.
                        if(activeCall != call){
                            Logger.debug(TAG, "callState(Connected): the connected call does not match the active call, ignoring the Connected event");
                            return;
                        }
                        connectedActiveCall = activeCall;
                    }

                    // Read from the remote parameters' custom headers.
                    SIPCallId = call.getRemoteParams().getCustomHeader("Call-ID");

                    String sip = getOtherPartyAddress(connectedActiveCall.getRemoteAddress());
                    Logger.debug(TAG, "sip " + sip);
                    // elapsedRealtime is used so the duration computed in CallEnd does not jump
                    // when the wall clock changes.
                    gartaBexAPI.getStorage().saveCallConnectedTime(SystemClock.elapsedRealtime());

                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            listener.onCallConnected(sip);
                        }
                    }
                } else if (cstate == LinphoneCall.State.StreamsRunning) {
                } else if (cstate == LinphoneCall.State.CallReleased) {
                    // Release cleanup: ringing, notification, audio route and player are reset
                    // here as well as in CallEnd and Error, so whichever state arrives restores
                    // them.
                    mediaManager.stopRinging();
                    gartaBexAPI.getNotificationHandler().removeStaticCallNotification();

                    // Picks Bluetooth if it is connected but not current, otherwise the earpiece;
                    // see resetAudioSource.
                    resetAudioSource();
                    mediaManager.unsetAudioInCall();
                    if(currentCallLinphonePlayer != null){
                        currentCallLinphonePlayer.close();
                    }
                    currentCallLinphonePlayer = null;

                    // Cleared only if it is the same object, so a release of an old call cannot
                    // drop a newer activeCall.
                    synchronized (activeCallLock) {
                        if(activeCall == call) {
                            activeCall = null;
                        }
                    }
                } else if (cstate == LinphoneCall.State.CallEnd) {

                    // Diagnostics only; nothing below depends on these values.
                    if(call.getAudioStats() != null) {
                        Logger.debug(TAG, "call stats DownloadBandwidth " + call.getAudioStats().getDownloadBandwidth());
                        Logger.debug(TAG, "call stats JitterBufferSize " + call.getAudioStats().getJitterBufferSize());
                        Logger.debug(TAG, "call stats LatePacketsCumulativeNumber " + call.getAudioStats().getLatePacketsCumulativeNumber());
                        Logger.debug(TAG, "call stats LocalLateRate " + call.getAudioStats().getLocalLateRate());
                        Logger.debug(TAG, "call stats LocalLossRate " + call.getAudioStats().getLocalLossRate());
                        Logger.debug(TAG, "call stats UploadBandwidth " + call.getAudioStats().getUploadBandwidth());
                        Logger.debug(TAG, "call stats ReceiverInterarrivalJitter " + call.getAudioStats().getReceiverInterarrivalJitter());
                        Logger.debug(TAG, "call stats ReceiverLossRate " + call.getAudioStats().getReceiverLossRate());
                        Logger.debug(TAG, "call stats RoundTripDelay " + call.getAudioStats().getRoundTripDelay());
                        Logger.debug(TAG, "call stats SenderLossRate " + call.getAudioStats().getSenderLossRate());
                    }

                    mediaManager.stopRinging();
                    mediaManager.resetSettings();

                    gartaBexAPI.getNotificationHandler().removeStaticCallNotification();

                    resetAudioSource();
                    mediaManager.unsetAudioInCall();

                    if(currentCallLinphonePlayer != null){
                        currentCallLinphonePlayer.close();
                    }
                    currentCallLinphonePlayer = null;

                    // Worked example: connected at 1,000,000 ms and ended at 1,045,500 ms gives
                    // 45,500 ms, or 45 s, which is at least RATE_US_CALL_DURATION, so the counter
                    // grows.
                    long callConnectedTime = gartaBexAPI.getStorage().getCallConnectedTime();
                    Logger.debug(TAG, "callConnectedTime");
                    if(callConnectedTime > 0){
                        long callLength = SystemClock.elapsedRealtime() - callConnectedTime;
                        long time = callLength / 1000;
                        Logger.debug(TAG, "time " +time);
                         if(time >= RATE_US_CALL_DURATION){
                             gartaBexAPI.getStorage().increaseSuccessfulCall();
                         }
                    }
                    // Reset to -1 so a later CallEnd without a Connected fails the "> 0" test and
                    // counts nothing.
                    gartaBexAPI.getStorage().saveCallConnectedTime(-1);

                    // user@domain without the "sip:" scheme; the same form is passed to
                    // onCallConnected and onCallEnded.
                    String sip = getOtherPartyAddress(call.getRemoteAddress());

                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            listener.onCallEnded(sip);
                        }
                    }

                    if(SHOULD_BE_REGISTERED_ALWAYS) {

                    }
                } else if (cstate == LinphoneCall.State.Error) {

                    Logger.debug(TAG, "LinphoneCall.State.Error " + message + " getErrorInfo " + call.getErrorInfo().toString());
                    Logger.debug(TAG, "LinphoneCall.State.Error " + message + " call.getErrorInfo().getProtocolCode() " + call.getErrorInfo().getProtocolCode());
                    // Code 403 first triggers onAuthorizationError: with the counter at 0 to 3 it
                    // is raised to 1 to 4. The fifth consecutive 403, with the counter at 4, is
                    // treated like any other error.
                    if(call.getErrorInfo().getProtocolCode() == 403) {
                        Logger.debug(TAG, "call.getErrorInfo().getProtocolCode() == 403 "+authenticationRetries);
                        if (authenticationRetries < 4) {
                            authenticationRetries++;
                            synchronized (callStackListeners) {
                                for (CallStackListener listener : callStackListeners) {
                                    listener.onAuthorizationError();
                                }
                            }
                        } else {
                            synchronized (callStackListeners) {
                                for (CallStackListener listener : callStackListeners) {
                                    listener.onCallingErrorReceived(call.getErrorInfo());
                                }
                            }

                            String sip = getOtherPartyAddress(call.getRemoteAddress());

                            synchronized (callStackListeners) {
                                for (CallStackListener listener : callStackListeners) {
                                    listener.onCallEnded(sip);
                                }
                            }
                        }
                    }else {
                        // Any error other than 403 is reported at once, followed by onCallEnded
                        // for the remote party.
                        synchronized (callStackListeners) {
                            for (CallStackListener listener : callStackListeners) {
                                listener.onCallingErrorReceived(call.getErrorInfo());
                            }
                        }

                        String sip = getOtherPartyAddress(call.getRemoteAddress());

                        synchronized (callStackListeners) {
                            for (CallStackListener listener : callStackListeners) {
                                listener.onCallEnded(sip);
                            }
                        }
                    }

                    // Same audio and notification reset as the release branch; activeCall itself
                    // is left for the CallReleased branch to clear.
                    mediaManager.stopRinging();
                    gartaBexAPI.getNotificationHandler().removeStaticCallNotification();
                    resetAudioSource();
                    mediaManager.unsetAudioInCall();
                    if(currentCallLinphonePlayer != null){
                        currentCallLinphonePlayer.close();
                    }
                    currentCallLinphonePlayer = null;
                }
            } else {
                Logger.debug(TAG, "callState(): returning without doing any work, remote address is null or empty");
            }
        }

        @Override
        public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "notifyReceived");
            }
        }

        @Override
        public void fileTransferProgressIndication(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int progress) {
        }

        @Override
        public void fileTransferRecv(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, byte[] bytes, int size) {
        }

        @Override
        public int fileTransferSend(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, ByteBuffer byteBuffer, int size) {
            return 0;
        }

        @Override
        public void newSubscriptionRequest(final LinphoneCore lc, final LinphoneFriend lf, final String url) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "newSubscriptionRequest");
            }
        }

        @Override
        public void isComposingReceived(final LinphoneCore lc, final LinphoneChatRoom cr) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "isComposingReceived");
            }
        }

        @Override
        public void dtmfReceived(final LinphoneCore lc, final LinphoneCall call, final int dtmf) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "dtmfReceived");
            }
        }

        @Override
        public void ecCalibrationStatus(LinphoneCore linphoneCore, LinphoneCore.EcCalibratorStatus ecCalibratorStatus, int delayMs, Object data) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "onCalibrationStatus");
            }
        }

        @Override
        public void friendListRemoved(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "friendListRemoved");
            }
        }

        @Override
        public void networkReachableChanged(LinphoneCore linphoneCore, boolean enable) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "networkReachableChanged " + enable);
            }
        }

        @Override
        public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "authInfoRequested");
            }
        }

        @Override
        public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo linphoneAuthInfo, LinphoneCore.AuthMethod authMethod) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "authenticationRequested");
            }
        }

        @Override
        public void uploadProgressIndication(LinphoneCore linphoneCore, int offset, int total) {
        }

        @Override
        public void uploadStateChanged(LinphoneCore linphoneCore, LinphoneCore.LogCollectionUploadState logCollectionUploadState, String info) {
        }

        @Override
        public void registrationState(
                final LinphoneCore lc,
                final LinphoneProxyConfig proxy,
                LinphoneCore.RegistrationState cstate,
                String smessage) {

            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "registrationState");
            }
        }

        /**
         * Only IncomingReceived and CallEnd have SDK counterparts; every other state maps to
         * UNKNOWN.
         */
        private GartaBexCall.CallState mapLinphoneCallStateToSDKState(final LinphoneCall.State linphoneState) {
            if (LinphoneCall.State.IncomingReceived.equals(linphoneState)) {
                return GartaBexCall.CallState.INCOMING;
            } else if (LinphoneCall.State.CallEnd.equals(linphoneState)) {
                return GartaBexCall.CallState.TERMINATED;
            } else {
                return GartaBexCall.CallState.UNKNOWN;
            }
        }

        @Override
        public void displayMessage(LinphoneCore linphoneCore, String message) {
        }

        @Override
        public void displayWarning(LinphoneCore linphoneCore, String message) {
        }

        @Override
        public void show(LinphoneCore linphoneCore) {
        }

        @Override
        public void friendListCreated(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {
        }

        @Override
        public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "messageReceivedUnableToDecrypted");
            }
        }

        @Override
        public void notifyReceived(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, String eventName, LinphoneContent linphoneContent) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "notifyReceived");
            }
        }

        @Override
        public void subscriptionStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "subscriptionStateChanged");
            }
        }

        @Override
        public void publishStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, PublishState publishState) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "publishStateChanged");
            }
        }

        @Override
        public void infoReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneInfoMessage linphoneInfoMessage) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "infoReceived");
            }
        }

        @Override
        public void transferState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state) {
            if(DEBUG_LINPHONE_CORE) {
                Logger.debug(TAG, "transferState");
            }
        }

    }

    /**
     * The application context must be a GartaBexApplication, since it is cast directly.
     * Phone-state listening starts here, before any core exists; destroy stops it.
     */
    public LinphoneCallStack(final Context context, final UrlHelper urlHelperIn) {
        gartaBexApplication = (GartaBexApplication) context.getApplicationContext();
        gartaBexAPI = gartaBexApplication.getGartaBexAPI();
        callStackListeners = Collections.synchronizedList(new ArrayList<CallStackListener>());
        mContext = context;
        urlHelper= urlHelperIn;
        authInfoHashMap = new HashMap<>();
        proxyConfigHashMap = new HashMap<>();
        TelephonyManager telephonyManager = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void addCallStackListener(final CallStackListener listener) {
        synchronized (callStackListeners) {
            if (!callStackListeners.contains(listener)) {
                callStackListeners.add(listener);
            }
        }
    }

    @Override
    public void removeCallStackListener(CallStackListener listener) {
        synchronized (callStackListeners) {
            callStackListeners.remove(listener);
        }
    }

    private String getUserAgentName() {
        return "SampleVoice Android";
    }

    /**
     * Get Linphone version.
     */
    private String getUserAgentVersion() {
        return mLinphoneCore.getVersion();
    }

    @Override
    public void initializeCallStack(final String jid, final String password) {
        synchronized (linphoneLock) {
            if (mLinphoneCore != null) {
                return;
            }
        }

        // Must run before core creation because it sets linphoneFactoryConfigFile; a copy failure
        // is logged and initialization continues.
        try {
            copyAssetsFromPackage();
        } catch (IOException e1) {
            Logger.error(TAG, e1);
        }

        SIP_PROXY = urlHelper.getCallingServer();
        SIP_DOMAIN = SIP_PROXY;

        Logger.debug(TAG, "Active voice proxy --> " + SIP_PROXY);

        LinphoneCoreFactory factory = null;

        // UnsatisfiedLinkError and ExceptionInInitializerError are how a failed native library
        // load surfaces here, leaving factory null.
        try{
            factory = LinphoneCoreFactory.instance();
        }catch (UnsatisfiedLinkError e){
            Logger.error(TAG, e.toString());
        }catch (ExceptionInInitializerError e){
            Logger.error(TAG, e.toString());
        }

        if(factory == null){
            GartaBexApplication.isCallingEnabled = false;
            return;
        }

        try {
            // The listener, no user config and the copied factory config; the context lets the
            // core reach Android services.
            mLinphoneCore = factory.createLinphoneCore(
                    new LinphoneCallStackListener(),
                    null,
                    linphoneFactoryConfigFile,
                    null,
                    mContext);

            mLinphoneCore.setUserAgent(getUserAgentName(),getUserAgentVersion());
            mLinphoneCore.setUseRfc2833ForDtmfs(true);
            mLinphoneCore.setContext(mContext);
            mLinphoneCore.setCpuCount(Runtime.getRuntime().availableProcessors());
            mLinphoneCore.setIncomingTimeout(INCOMING_TIMEOUT);
            mLinphoneCore.setNetworkReachable(true);

            // The CA file is the one copied by copyAssetsFromPackage; with no files directory the
            // path is an empty string.
            String rootCa = mContext.getFilesDir() != null ? mContext.getFilesDir().getAbsolutePath() + ROOT_CERT : "";

            mLinphoneCore.setRootCA(rootCa);
            mLinphoneCore.enableKeepAlive(false);

            if(mContext.getFilesDir() != null) {
                String basePath = mContext.getFilesDir().getAbsolutePath();
                mLinphoneCore.setRingback(basePath + RINGBACK_SOUND);
                mLinphoneCore.setRemoteRingbackTone(basePath + RINGBACK_SOUND);
            }

            // The transport ports are read, rewritten by setTransportLayer and written back;
            // enablePayloads runs in between, on the live core.
            LinphoneCore.Transports transportSettings = mLinphoneCore.getSignalingTransportPorts();
            transportSettings = setTransportLayer(transportSettings);
            enablePayloads();
            mLinphoneCore.setSignalingTransportPorts(transportSettings);

            mLinphoneCore.enableVideo(false, false);
            Logger.debug(TAG, "Is video enabled? --> " + mLinphoneCore.isVideoEnabled());

            // STUN is set through a NAT policy object that is attached to the core once
            // configured.
            LinphoneNatPolicy natPolicy = mLinphoneCore.createNatPolicy();
            natPolicy.enableStun(IS_STUN_ENABLED);
            natPolicy.setStunServer(getStunServer());
            mLinphoneCore.setNatPolicy(natPolicy);

            mLinphoneCore.enableEchoCancellation(true);

            // Created only after the core exists, because MediaManager receives it.
            mediaManager = new MediaManager(mContext, mLinphoneCore);
            mediaManager.addAudioSourceChangeListener(audioSourceChangeListener);

            // Registering first and then updating reachability applies the current network state
            // now instead of waiting for the next change.
            gartaBexAPI.addNetworkConnectionListener(this);

            updateNetworkReachability();

        } catch (LinphoneCoreException e) {
            // Each failure path notifies onInitializationFailed, but execution still continues to
            // the timer, the Bluetooth receiver and connect below.
            Logger.error(TAG, e);
            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onInitializationFailed();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onInitializationFailed();
                }
            }
        } catch (UnsatisfiedLinkError e) {
            Logger.debug(TAG, e.toString());

            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onInitializationFailed();
                }
            }
        }
        // Starts the periodic iterate() that drives the core's event processing.
        setTimerTask();

        if(bluetoothReceiver != null) {
            mContext.registerReceiver(bluetoothReceiver, bluetoothReceiver.getIntentFilter());
        }

        connect(jid, password);
    }

    /**
     * STAGE and STAGE_DC use the stage host and SANDBOX uses the sandbox host; every other
     * environment falls through to production.
     */
    private String getStunServer() {
        String stunServer;

        if (gartaBexAPI.getStorage().getEnvironment() == UrlHelper.Environments.STAGE
                || gartaBexAPI.getStorage().getEnvironment() == UrlHelper.Environments.STAGE_DC) {
            stunServer = STUN_SERVER_STAGE;
        } else if (gartaBexAPI.getStorage().getEnvironment() == UrlHelper.Environments.SANDBOX) {
            stunServer = STUN_SERVER_SANDBOX;
        } else {
            stunServer = STUN_SERVER_PROD;
        }

        return stunServer;
    }

    /**
     * Mutates the given object and returns that same object.
     */
    private LinphoneCore.Transports setTransportLayer(LinphoneCore.Transports transportSettings) {
        transportSettings.tcp     = TCP_TRANSPORT_PORT;
        transportSettings.tls     = TLS_TRANSPORT_PORT;
        transportSettings.udp     = UDP_TRANSPORT_PORT;
        return transportSettings;
    }

    /**
     * Five codecs are enabled and the rest disabled. One try covers all of them, so the first
     * LinphoneCoreException skips every codec after it.
     */
    private void enablePayloads() {
        try {
            // iLBC
            enableDisableAudioCodec("iLBC", 8000, 1, true);
            // OPUS
            enableDisableAudioCodec("OPUS", 48000, 2, true);
            // PCMA
            enableDisableAudioCodec("PCMA", 8000, 1, true);
            // PCMU
            enableDisableAudioCodec("PCMU", 8000, 1, true);
            // G729
            enableDisableAudioCodec("G729", 8000, 1, true);

            // AMR
            enableDisableAudioCodec("AMR", 8000, 1, false);
            // AMR-WB
            enableDisableAudioCodec("AMR-WB", 16000, 1, false);
            // G722
            enableDisableAudioCodec("G722", 8000, 1, false);
            // GSM
            enableDisableAudioCodec("GSM", 8000, 1, false);
            // SILK 8000Hz
            enableDisableAudioCodec("SILK", 8000, 1, false);
            // SILK 12000Hz
            enableDisableAudioCodec("SILK", 12000, 1, false);
            // SILK 16000Hz
            enableDisableAudioCodec("SILK", 16000, 1, false);
            // SILK 24000Hz
            enableDisableAudioCodec("SILK", 24000, 1, false);
            // Speex 8000Hz
            enableDisableAudioCodec("speex", 8000, 1, false);
            // Speex 16000Hz
            enableDisableAudioCodec("speex", 16000, 1, false);
            // Speex 32000Hz
            enableDisableAudioCodec("speex", 32000, 1, false);

        } catch (LinphoneCoreException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * A codec is matched by mime type, clock rate and channel count; when the core has no such
     * payload it is logged and left alone.
     */
    private void enableDisableAudioCodec(final String mimeType, final  int clockRate, final int channels, final boolean enable) throws LinphoneCoreException {
        PayloadType tempPayloadType = mLinphoneCore.findPayloadType(mimeType, clockRate, channels);
        if(tempPayloadType != null) {
            Logger.debug(TAG, "payloadtype " + tempPayloadType);

            // Opus is received mono with in-band FEC and a playback rate capped at 8000
            if (mimeType != null && mimeType.equalsIgnoreCase("OPUS")) {
                tempPayloadType.setRecvFmtp("useinbandfec=1; maxplaybackrate=" + 8000 + "; stereo=0; sprop-stereo=0");
            }
            mLinphoneCore.enablePayloadType(tempPayloadType, enable);
        } else {
            Logger.debug(TAG, "payloadtype is null");
        }
    }

    @Override
    public void connect(String username, String password) {
        jidToConnect = username;

        if (!authInfoHashMap.containsKey(username)) {
            LinphoneAuthInfo info = createLinphoneAuthInfo(username, password);
            if (info == null) {
                synchronized (callStackListeners) {
                    for (CallStackListener listener : callStackListeners) {
                        listener.onConnectFailed();
                    }
                }
                return;
            }
            synchronized (linphoneLock) {
                String authentication = info.getUsername();
                Logger.debug(TAG, "Auth: " + authentication);
                // Without a core the auth info is neither added nor cached, so a later connect
                // creates it again.
                if (mLinphoneCore != null) {
                    mLinphoneCore.addAuthInfo(info);
                    authInfoHashMap.put(username, info);
                }
            }
        }

        if (!proxyConfigHashMap.containsKey(username)) {
            try {
                LinphoneProxyConfig proxyConfig = createLinphoneProxyConfig(username, password);
                if (proxyConfig == null) {
                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            listener.onProxyConfigurationFailed();
                        }
                    }
                    return;
                }
                synchronized (linphoneLock) {
                    // The new config becomes the default, so calls placed afterwards use this
                    // account.
                    mLinphoneCore.addProxyConfig(proxyConfig);
                    mLinphoneCore.setDefaultProxyConfig(proxyConfig);
                    proxyConfigHashMap.put(username, proxyConfig);
                }
            } catch (LinphoneCoreException e) {
                Logger.error(TAG, e);
                synchronized (callStackListeners) {
                    for (CallStackListener listener : callStackListeners) {
                        listener.onProxyConfigurationFailed();
                    }
                }
            }
        }
    }

    @Override
    public void disconnect(String jid) {
        LinphoneAuthInfo authInfo = authInfoHashMap.get(jid);
        if (authInfo == null) {
            Logger.debug(TAG, "disconnect(): no login information found for JID " + jid);
            return;
        }

        LinphoneProxyConfig proxyConfig = proxyConfigHashMap.get(jid);
        if (proxyConfig == null) {
            Logger.debug(TAG, "disconnect(): no proxy configuration found for JID " + jid);
            return;
        }

        synchronized (linphoneLock) {
            mLinphoneCore.removeProxyConfig(proxyConfig);
            proxyConfigHashMap.remove(jid);
        }
    }

    @Override
    public void answerCall(GartaBexCall call, String token, String npcId) {
        final LinphoneAddress activeAddress;
        
        if(SHOULD_BE_REGISTERED_ALWAYS) {
          
	        synchronized (activeCallLock) {
	            if(activeCall != null) {
	                activeAddress = activeCall.getRemoteAddress();
	            }
	            else {
	                activeAddress = null;
	            }
	        }
        
	        if(activeAddress == null || TextUtils.isEmpty(activeAddress.asStringUriOnly())) {
	            return;
	        }
	
	        // Matching is a case-insensitive compare of user@domain, so a call for a different
	        // party leaves the INVITE ringing.
	        if(isGartabexCallActive(call, activeAddress)) {
	            final LinphoneCall callToAnswer;
	            synchronized (activeCallLock) {
	                callToAnswer = activeCall;
	            }
	
	            if(callToAnswer == null){
	                Logger.debug(TAG, "answerCall(): callToAnswer == null");
	                return;
	            }
	
	            synchronized (linphoneLock) {
	                try {
	                    mLinphoneCore.acceptCall(activeCall);
	                } catch (LinphoneCoreException e) {
	                    Logger.error(TAG, e);
	                }
	            }
	        }
        }
        else {
            // The timer may have been stopped while the app was in the background, and no SIP
            // traffic is processed until it runs again.
            if(mTimer == null) {
                setTimerTask();
            }

            if(!gartaBexAPI.getUserService().isLoggedIn()) {
                return;
            }

            // When a call is already current, nothing is sent and no listener is told.
            if (mLinphoneCore != null && mLinphoneCore.getCurrentCall() == null) {
                try {
                    LinphoneAddress answerAddress = LinphoneCoreFactory.instance().createLinphoneAddress(getSipUri(ANSWER_SIP_ADDRESS));
                    LinphoneCallParams params;

                    synchronized (linphoneLock) {
                        params = mLinphoneCore.createCallParams(null);
                    }

                    params.setVideoEnabled(false);
                    params.addCustomHeader(CAS_TICKET_HEADER, token);
                    params.addCustomHeader(CALLER_ID_HEADER, npcId);
                    params.addCustomHeader(PICK_ID_HEADER, call.getPickUpId());
                    params.addCustomHeader(CALL_HOST_HEADER, call.getCallHost());
                    params.addCustomHeader(MVNO_HEADER, getMvnoStatus());
                    params.addCustomHeader(PACKAGE_NAME_HEADER, PackageUtils.getPackageName(mContext));

                    synchronized (linphoneLock) {
                        activeCall = mLinphoneCore.inviteAddressWithParams(answerAddress, params);
                    }
                    // Stored at invite time; the Connected branch overwrites it, so the duration
                    // in CallEnd counts from connection when the call connects.
                    gartaBexAPI.getStorage().saveCallConnectedTime(SystemClock.elapsedRealtime());

                    if (mediaManager == null) {
                        mediaManager = new MediaManager(mContext, mLinphoneCore);
                        mediaManager.addAudioSourceChangeListener(audioSourceChangeListener);
                    }
                    mediaManager.stopRinging();

                    // Local app broadcast announcing that the call was picked up; declineCall
                    // sends the same action.
                    Intent callPickedUpNotification = new Intent("com.gartabex.android.CALL_PICKED_UP");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(callPickedUpNotification);

                } catch (LinphoneCoreException e) {
                    Logger.error(TAG, e);
                    synchronized (callStackListeners) {
                        for (CallStackListener listener : callStackListeners) {
                            listener.onMakeCallFailed(stripSipPrefix(call.getOtherPartyAddress()));
                        }
                    }
                }
            } else if (mLinphoneCore == null) {
                synchronized (callStackListeners) {
                    for (CallStackListener listener : callStackListeners) {
                        listener.onConnectFailed();
                    }
                }
            }
        }
    }

    @Override
    public boolean isActiveCall() {
        if (mLinphoneCore == null) {
            return false;
        }

        if(mLinphoneCore.getCurrentCall() != null){
            Logger.debug(TAG, "mLinphoneCore.getCurrentCall().getState() " + mLinphoneCore.getCurrentCall().getState());
        }

        return(mLinphoneCore.getCurrentCall() != null
                && mLinphoneCore.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
    }

    @Override
    public synchronized void playEmojitone(final File file) {
        Logger.debug(TAG, "playEmojitone 1 " + !mediaManager.isMuted());
        if (mLinphoneCore.getCurrentCall() != null && !mediaManager.isMuted()) {
            Logger.debug(TAG, "playEmojitone 2");
            if (currentCallLinphonePlayer != null) {
                Logger.debug(TAG, "playEmojitone 3");

                String filePath = file.getAbsolutePath();

                if(filePath != null) {
                    Logger.debug(TAG, "playEmojitone 4");

                    File audioFile = new File(filePath);

                    if(audioFile.exists()) {
                        Logger.debug(TAG, "file " + audioFile.getAbsolutePath());
                        try {
                            currentCallLinphonePlayer.open(audioFile.toString());
                            currentCallLinphonePlayer.start();
                        }catch (Exception e){
                            Logger.error(TAG, e);
                        }
                    }
                }
            }
        } else {
            Logger.debug(TAG, "not playing emojitones current call " + (mLinphoneCore.getCurrentCall() == null));
            Logger.debug(TAG, "not playing emojitones mediaManager.isMuted()" + (mediaManager.isMuted()));
        }
    }

    @Override
    public void forceTerminateCall() {
        synchronized (linphoneLock) {
            LinphoneCall pendingCall = mLinphoneCore.getCurrentCall();

            if (pendingCall != null) {
                mLinphoneCore.terminateCall(pendingCall);
            } else {
                mLinphoneCore.terminateAllCalls();
            }
        }
    }

    @Override
    public boolean isMicMuted() {
        return mediaManager.isMuted();
    }

    @Override
    public void makeTheDamnCall(String sipAddress, String token, String npcId) {
        if (mLinphoneCore != null && mLinphoneCore.isNetworkReachable()) {
            if(mTimer == null) {
                setTimerTask();
            }
            makeCall(sipAddress, token, npcId);
        } else {
            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onMakeCallFailed(stripSipPrefix(sipAddress));
                }
            }
        }
    }

    private void makeCall(String sipAddress, String token, String npcId) {
        // The address gets "sip:" prepended after trimming, and the INVITE carries the ticket,
        // caller id, platform, MVNO status and package headers. A LinphoneCoreException anywhere
        // reports onMakeCallFailed instead of onMakeCallStarted.
        try {
            LinphoneAddress destinationAddress = LinphoneCoreFactory.instance().createLinphoneAddress(getSipUri(sipAddress));

            LinphoneCallParams params;
            synchronized (linphoneLock) {
                params = mLinphoneCore.createCallParams(null);
            }

            params.setVideoEnabled(false);
            params.setAudioDirection(org.linphone.core.LinphoneCore.MediaDirection.SendRecv);
            params.addCustomHeader(CAS_TICKET_HEADER, token);
            params.addCustomHeader(CALLER_ID_HEADER, npcId);
            params.addCustomHeader(PLATFORM_HEADER, urlHelper.getCallingPlatform());
            params.addCustomHeader(MVNO_HEADER, MvnoUtil.getAnalyticsMvnoStatusString(mContext, gartaBexAPI));
            params.addCustomHeader(PACKAGE_NAME_HEADER, PackageUtils.getPackageName(mContext));

            synchronized (linphoneLock) {
                activeCall = mLinphoneCore.inviteAddressWithParams(destinationAddress, params);
            }

            if (gartaBexAPI != null) {
                HashMap<String, String> incallCallHashMap = new HashMap<>();
                incallCallHashMap.put("screenname", "InCallScreen");

                // JID type 0 is logged as an app-to-app call and any other type as PSTN; the
                // response code is logged as "200" without being read from anything.
                if (JidUtil.getJidType(sipAddress) == 0) {
                    incallCallHashMap.put("calltype", "APP");
                } else {
                    incallCallHashMap.put("calltype", "PSTN");
                }

                incallCallHashMap.put("responsecode", "200");

                Logger.debug(TAG, "incallCallHashMap " + incallCallHashMap.toString());
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("outboundCallInitiated", incallCallHashMap);
            }

            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onMakeCallStarted(stripSipPrefix(sipAddress));
                }
            }
        } catch (LinphoneCoreException e) {
            Logger.error(TAG, e);
            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onMakeCallFailed(stripSipPrefix(sipAddress));
                }
            }
        }
    }

    /**
     * The existence check and creation run on the main looper, and each tick runs on the Timer's
     * own thread: iterate() under linphoneLock every 500 ms, starting immediately. If the core has
     * gone, the task cancels its timer.
     */
    private void setTimerTask() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTimer == null) {
                    TimerTask lTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (mLinphoneCore != null) {
                                    synchronized (linphoneLock) {
                                        // Checked again inside the lock because tearDown can null
                                        // the core between the outer check and taking the lock.
                                        if (mLinphoneCore != null) {
                                            mLinphoneCore.iterate();
                                        }
                                    }
                                } else {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            } catch (Exception ex) {
                                Logger.error(TAG, ex);
                            }
                        }
                    };

                    mTimer = new Timer("LinphoneCallStack Scheduler");
                    mTimer.schedule(lTask, 0, 500);
                }
            }
        });
    }

    @Override
    public void terminateCall(GartaBexCall call) {
        LinphoneAddress activeAddress;
        synchronized (activeCallLock) {
            if (activeCall != null) {
                activeAddress = activeCall.getRemoteAddress();
            } else {
                activeAddress = null;
            }
        }

        if(activeAddress == null || TextUtils.isEmpty(activeAddress.asStringUriOnly())) {
            Logger.debug(TAG, "terminateCall(): activeAddress is missing");
            return;
        }

        if (isGartabexCallActive(call, activeAddress) || isIncomingCallingAddress(activeAddress)) {
            LinphoneCall callToTerminate;

            synchronized (activeCallLock) {
                callToTerminate = activeCall;
            }

            if (callToTerminate == null) {
                Logger.debug(TAG, "terminateCall(): callToTerminate == null");
                return;
            }

            synchronized (linphoneLock) {
                mLinphoneCore.terminateCall(callToTerminate);
            }
        }
    }

    @Override
    public void declineCall(GartaBexCall call) {
        if(SHOULD_BE_REGISTERED_ALWAYS) {
            LinphoneAddress activeAddress = null;

            synchronized (activeCallLock) {
                if (activeCall != null) {
                    activeAddress = activeCall.getRemoteAddress();
                }
            }

            if (activeAddress == null || TextUtils.isEmpty(activeAddress.asStringUriOnly())) {
                Logger.debug(TAG, "declineCall(): activeAddress is missing");
                return;
            }

            if (isGartabexCallActive(call, activeAddress)) {
                LinphoneCall callToDecline;

                synchronized (activeCallLock) {
                    callToDecline = activeCall;
                }

                if (callToDecline == null) {
                    Logger.debug(TAG, "declineCall(): callToDecline == null");
                }

                synchronized (linphoneLock) {
                    mLinphoneCore.declineCall(activeCall, Reason.Declined);
                }
            }
        }
        else {
            Logger.debug(TAG, "declineCall(): !SHOULD_BE_REGISTERED_ALWAYS");

            stopRingingOnIncomingCall();
            Intent callPickedUpNotification = new Intent("com.gartabex.android.CALL_PICKED_UP");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(callPickedUpNotification);

            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onCallEnded(call.getOtherPartyAddress());
                }
            }
        }
    }

    @Override
    public void tearDown(String jid) {
        gartaBexApplication.getGartaBexAPI().removeNetworkConnectionListener(this); // built before the API exists
        jidToConnect = null;
        authInfoHashMap.remove(jid);
        proxyConfigHashMap.remove(jid);
        if(bluetoothReceiver != null) {
            try {
                mContext.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException ex) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the field is then nulled so later teardowns skip it.
                Logger.error(TAG, ex);
                bluetoothReceiver = null;
            }
        }
        if(mediaManager != null){
            mediaManager.removeAudioSourceChangeListener(audioSourceChangeListener);
        }
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mLinphoneCore != null) {
            synchronized (linphoneLock) {
                mLinphoneCore.terminateAllCalls();
                mLinphoneCore.destroy();
                mLinphoneCore = null;
            }
        }
    }

    @Override
    public void setMuted(boolean muted) {
        synchronized (linphoneLock) {
            mediaManager.setMicrophoneMute(muted);
        }
    }

    // MediaManager sources: 0 = default/earpiece, 1 = speaker, 3 = bluetooth
    @Override
    public void setDefaultAudio(boolean enabled) {
        setSource(0, enabled);

        if(mLinphoneCore.getCurrentCall() != null && !mLinphoneCore.getCurrentCall().isEchoLimiterEnabled()) {
            mLinphoneCore.getCurrentCall().enableEchoLimiter(true);
        }
    }

    @Override
    public void setEarpieceAudio(boolean enabled) {
        setSource(0, enabled);

        if (mLinphoneCore.getCurrentCall() != null && !mLinphoneCore.getCurrentCall().isEchoLimiterEnabled()) {
            mLinphoneCore.getCurrentCall().enableEchoLimiter(true);
        }
    }

    @Override
    public void setSpeakerPhoneEnabled(boolean enabled) {

        // Where Hacks reports no built-in echo canceller, the limiter first follows the speaker
        // flag, but the check below switches it on again for the current call, so it ends on
        // whenever a call is current.
        if (!Hacks.hasBuiltInEchoCanceller()) {
            if (activeCall != null) {
                activeCall.enableEchoLimiter(enabled);
            }
        }

        // Guarded here, but setSource itself does not check for a missing media manager.
        if (mediaManager != null) {
            setSource(1, enabled);
        }

        if (mLinphoneCore.getCurrentCall() != null && !mLinphoneCore.getCurrentCall().isEchoLimiterEnabled()) {
            mLinphoneCore.getCurrentCall().enableEchoLimiter(true);
        }
    }

    @Override
    public void setBluetoothEnabled(boolean enabled) {
        // Bluetooth switches the echo limiter off, the reverse of the other routes.
        setSource(3, enabled);

        if (mLinphoneCore.getCurrentCall() != null && mLinphoneCore.getCurrentCall().isEchoLimiterEnabled()) {
            mLinphoneCore.getCurrentCall().enableEchoLimiter(false);
        }
    }

    /**
     * Enabling selects the source; disabling returns to MediaManager's previous source. Example:
     * with the earpiece previous, turning the speaker off returns to the earpiece rather than
     * forcing source 0.
     */
    private void setSource(final int source, final boolean enabled) {
        synchronized (linphoneLock) {
            if (enabled) {
                mediaManager.setSource(source);
            } else {
                mediaManager.setSource(mediaManager.getPreviousSource());
            }
        }
    }

    @Override
    public boolean isBluetoothEnabled() {
        return mediaManager.getCurrentSource() == 3;
    }

    @Override
    public boolean isSpeakerPhoneEnabled() {
        return mediaManager.getCurrentSource() == 1;
    }

    @Override
    public boolean isDefaultAudioEnabled() {
        // Source 0 is tested on both sides of the "or", so only 0 counts as default audio.
        return mediaManager.getCurrentSource() == 0
                || mediaManager.getCurrentSource() == 0;
    }

    @Override
    public AudioSource getPreviousAudioSource() {
        int previousSource = mediaManager.getPreviousSource();
        return mapMediaManagerAudioSourceToCallStackWrapperAudioSource(previousSource);
    }

    @Override
    public boolean isBluetoothConnected() {

        if(mediaManager == null) {
            mediaManager = new MediaManager(mContext, mLinphoneCore);
            mediaManager.addAudioSourceChangeListener(audioSourceChangeListener);
        }

        return mediaManager.isBluetoothConnected();
    }

    @Override
    public void sendDTMF(char number) {
        if (mLinphoneCore == null) {
            Logger.debug(TAG, "sendDTMF() -- mLinphoneCore is null");
            return;
        }

        Logger.debug(TAG, "sendDTMF(" + number + ")");

        // Switches RFC 2833 back on if it was turned off, then sends the digit and plays it
        // locally for 300 ms.
        if (!mLinphoneCore.getUseRfc2833ForDtmfs()) {
            mLinphoneCore.setUseRfc2833ForDtmfs(true);
        }

        synchronized (linphoneLock) {
            mLinphoneCore.sendDtmf(number);
            mLinphoneCore.playDtmf(number, 300);
        }
    }

    /**
     * Forwards MediaManager route changes to every listener; any source other than speaker or
     * Bluetooth is reported as EARPIECE.
     */
    private final MediaManager.AudioSourceChangeListener audioSourceChangeListener = new MediaManager.AudioSourceChangeListener() {
        @Override
        public void audioSourceChanged(int source, boolean active) {
            AudioSource audioSource = AudioSource.EARPIECE;
            switch(source) {
                case MediaManager.SOURCE_SPEAKER:
                    audioSource = AudioSource.SPEAKER;
                    break;
                case MediaManager.SOURCE_BLUETOOTH:
                    audioSource = AudioSource.BLUETOOTH;
                    break;
                default:
                    audioSource = AudioSource.EARPIECE;
                    break;
            }

            synchronized (callStackListeners) {
                for (CallStackListener listener : callStackListeners) {
                    listener.onAudioSourceChanged(audioSource, active);
                }
            }
        }
    };

    /**
     * A regular phone call going off-hook ends the tracked VoIP call through the core; ringing
     * only marks the phone busy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
            	Logger.debug(TAG, "onCallStateChanged CALL_STATE_IDLE");
            	isPhoneBusy = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	Logger.debug(TAG, "onCallStateChanged CALL_STATE_OFFHOOK");
            	isPhoneBusy = true;
                // A regular phone call went off-hook: hang up the VoIP call
                if(activeCall != null){

                    LinphoneCall callToTerminate;
                    synchronized (activeCallLock) {
                        callToTerminate = activeCall;
                    }

                    if (callToTerminate == null) {
                        Logger.debug(TAG, "terminateCall(): callToTerminate == null");
                        return;
                    }

                    synchronized (linphoneLock) {
                        if (mLinphoneCore != null) {
                            mLinphoneCore.terminateCall(callToTerminate);
                        }
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	Logger.debug(TAG, "onCallStateChanged CALL_STATE_RINGING");
            	isPhoneBusy = true;
                break;
            }
        }
    };

    @Override
    public void startRingingOnIncomingCall() {
        Logger.debug(TAG, "startRingingOnIncomingCall");

        if(mediaManager == null){
            mediaManager = new MediaManager(mContext, mLinphoneCore);
            mediaManager.addAudioSourceChangeListener(audioSourceChangeListener);
        }

        mediaManager.startRinging();
    }

    @Override
    public void vibrateForSecondCall() {
        if(mediaManager == null){
            mediaManager = new MediaManager(mContext, mLinphoneCore);
            mediaManager.addAudioSourceChangeListener(audioSourceChangeListener);
        }

        mediaManager.startShortVibration();
    }

    @Override
    public void refreshRingtone(final String notificationRingtone){
        if(mediaManager != null){
            if(notificationRingtone != null) {
                mediaManager.refreshRingTone(Uri.parse(notificationRingtone));
            } else {
                mediaManager.refreshRingTone(null);
            }
        }
    }

    @Override
    public void stopRinging(){
        if(mediaManager !=  null) {
            mediaManager.stopRinging();
        }
    }

    @Override
    public void stopRingerSoundOnPressingVolumeButton() {
        if(mediaManager !=  null) {
            mediaManager.stopRinging();
        }
    }

    @Override
    public boolean isPhoneBusy(){
    	return isPhoneBusy;
    }
    
    @Override
    public void startEchoCalibration(){
    	if (mLinphoneCore != null) {
    		try {
				mLinphoneCore.startEchoCalibration(new LinphoneCallStackListener());
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public void stopRingingOnIncomingCall() {
        Logger.debug(TAG, "stopRingingOnIncomingCall");

        if(mediaManager != null){
            mediaManager.stopRinging();
        }
    }

    /**
     * Builds user@domain from the remote address and compares it, ignoring case, with the call's
     * party. User "100" and domain "d" matches "100@D"; an empty user or domain never matches.
     */
    private boolean isGartabexCallActive(final GartaBexCall call, final LinphoneAddress activeAddress) {
        if(activeAddress == null){
            return false;
        }

        if (!TextUtils.isEmpty(activeAddress.getUserName()) && !TextUtils.isEmpty(activeAddress.getDomain())) {
            String sip = "" + getOtherPartyAddress(activeAddress);
            String sipCallInfo = call.getOtherPartyAddress();
            return sip.equalsIgnoreCase(sipCallInfo);
        } else {
            return false;
        }
    }

    /**
     * Compares the full address string with "sip:" plus ANSWER_SIP_ADDRESS, which identifies the
     * INVITE placed by answerCall in unregistered mode.
     */
    private boolean isIncomingCallingAddress(final LinphoneAddress activeAddress) {
        if(activeAddress == null){
            return false;
        }

        if (!TextUtils.isEmpty(activeAddress.getUserName()) && !TextUtils.isEmpty(activeAddress.getDomain())) {
            Logger.debug(TAG, "isIncomingCallingAddress " + activeAddress.asStringUriOnly() + "  " + activeAddress.asString().equalsIgnoreCase(getSipUri(ANSWER_SIP_ADDRESS)));
            if (activeAddress.asString().equalsIgnoreCase(getSipUri(ANSWER_SIP_ADDRESS))) {
                return true;
            }
            else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Connected Bluetooth that is not yet the current route wins; in every other case the default
     * route is restored, including when Bluetooth is already current.
     */
    private void resetAudioSource() {
        if(isBluetoothConnected() && !isBluetoothEnabled()){
            setBluetoothEnabled(true);
        }
        else {
            setDefaultAudio(true);
        }
    }

    /**
     * No scheme or port is included; a null part is concatenated as the text "null".
     */
    private String getOtherPartyAddress(LinphoneAddress activeAddress) {
        return activeAddress.getUserName() + "@" + activeAddress.getDomain();
    }

    @Override
    public void destroy() {
        tearDown(jidToConnect);
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void networkConnected() {
        if(mLinphoneCore != null) {
            isNetworkConnected = true;
            updateNetworkReachability();
        }
    }

    @Override
    public void networkDisconnected() {
        if(mLinphoneCore != null) {
            isNetworkConnected = false;
            updateNetworkReachability();
        }
    }

    @Override
    public void changedToForeground() {

    }

    @Override
    public void changedToBackground() {

    }

    @Override
    public void changedToBackgroundWithDelay() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "changedToBackgroundWithDelay");
                if (mLinphoneCore != null && mLinphoneCore.getCurrentCall() == null && mTimer != null) {
                    Logger.debug(TAG, "callend killing timer");
                    mTimer.cancel();
                    int count = mTimer.purge();
                    Logger.debug(TAG, "taks cancelled " + count);
                    mTimer = null;
                }
            }
        });
    }

    @Override
    public void changedToForegroundFromDelayed() {
        if(activeCall == null) {
            setTimerTask();
            updateNetworkReachability();
        } else {
            Logger.debug(TAG, "changedToForegroundFromDelayed -- activeCall is non-null");
        }
    }

    private LinphoneAuthInfo createLinphoneAuthInfo(String jid, String password) {
        // The JID is split by JidUtil, and an IllegalArgumentException gives null, which connect
        // turns into onConnectFailed. The auth info uses the SIP password derived from the user
        // name by getSipPassword, not the given password.
        try {
            String[] split = JidUtil.verifyAndSplitJid(jid);

            LinphoneAddress linphoneAddress = LinphoneCoreFactory.instance().createLinphoneAddress(split[0], split[1], password);

            Logger.debug(TAG, "createLinphoneAuthInfo - Username: " + linphoneAddress.getUserName());

            return LinphoneCoreFactory.instance().createAuthInfo(linphoneAddress.getUserName(), getSipPassword(linphoneAddress.getUserName()), SIP_REALM, SIP_DOMAIN);
        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, ex);
            return null;
        }
    }

    private LinphoneProxyConfig createLinphoneProxyConfig(String jid, String password) {
        // The identity is the address string, and SIP_PROXY is used as both proxy and route.
        // Registration is switched off unless SHOULD_BE_REGISTERED_ALWAYS is set, and either
        // exception type gives null.
        if (mLinphoneCore != null) {
            try {
                String[] split = JidUtil.verifyAndSplitJid(jid);
                LinphoneAddress linphoneAddress = LinphoneCoreFactory.instance().createLinphoneAddress(split[0], split[1], password);
                LinphoneProxyConfig proxyCfg = mLinphoneCore.createProxyConfig(linphoneAddress.asString(),
                        SIP_PROXY, SIP_PROXY, false);
                if (!SHOULD_BE_REGISTERED_ALWAYS) {
                    proxyCfg.enableRegister(false);
                }
                return proxyCfg;
            } catch (LinphoneCoreException e) {
                Logger.error(TAG, e);
                return null;
            } catch (IllegalArgumentException ex) {
                Logger.error(TAG, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * " 100@d " becomes "sip:100@d"; a null address throws.
     */
    private String getSipUri(String sipAddress) {
        return "sip:" + sipAddress.trim();
    }

    @Override
    public String getCallID() {
        return SIPCallId;
    }

    /**
     * Removes every "sip:" occurrence in the string, not only a leading one.
     */
    private String stripSipPrefix(String sipAddress) {
    	return sipAddress.replace("sip:", "");
    }

    /**
     * The result of Util.md5Hash on the SIP user name, lowercased; when hashing throws, the
     * initial value is returned after logging.
     */
    private String getSipPassword(String SIPAddress) {
        String sipPassword = "";
        try {
            sipPassword = Util.md5Hash(SIPAddress).toLowerCase();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return sipPassword;
    }

    /**
     * The factory config is overwritten on every start, while the ringback and root CA are copied
     * only if missing. With no files directory nothing is copied and the config path stays null.
     */
    private void copyAssetsFromPackage() throws IOException {

        File fileDir = mContext.getFilesDir();

        if(fileDir != null) {
            String basePath = fileDir.getAbsolutePath();

            Logger.debug(TAG, "BASEPATH " + basePath);

            this.linphoneFactoryConfigFile = basePath + LINPHONE_CONFIG;

            copyFromPackage(R.raw.linphonerc_factory, (new File(linphoneFactoryConfigFile)).getName());
            copyIfNotExist(R.raw.ringback, basePath + RINGBACK_SOUND);
            copyIfNotExist(R.raw.linphone_rootca, basePath + ROOT_CERT);
        }
    }

    /**
     * Only the file name of the target is used, so the target must lie directly in the app's files
     * directory, which is where openFileOutput writes.
     */
    private void copyIfNotExist(int ressourceId, String target) throws IOException {

        File lFileToCopy = new File(target);
        Logger.debug(TAG, "file " + target + " exists? " + lFileToCopy.exists());

        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        }
    }

    private void copyFromPackage(int ressourceId, String target) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which truncates an existing file; if the resource cannot
        // be opened, the target is left empty.
        FileOutputStream lOutputStream = mContext.openFileOutput(target, 0);
        InputStream lInputStream = null;
        try {
            lInputStream = mContext.getResources().openRawResource(ressourceId);
        } catch(Exception ex) {
            Logger.error(TAG, ex);
        }

        int readByte;
        // The stream is copied in chunks until read() returns -1.
        byte[] buff = new byte[8048];

        if (lInputStream != null) {
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }

            lOutputStream.flush();
            lOutputStream.close();
            lInputStream.close();
        }
    }

    /**
     * Speaker and Bluetooth map directly; any other MediaManager source becomes EARPIECE.
     */
    private CallStackWrapper.AudioSource mapMediaManagerAudioSourceToCallStackWrapperAudioSource(int previousSource) {
        switch(previousSource) {
            case MediaManager.SOURCE_SPEAKER:
                return CallStackWrapper.AudioSource.SPEAKER;
            case MediaManager.SOURCE_BLUETOOTH:
                return CallStackWrapper.AudioSource.BLUETOOTH;
            default:
                return CallStackWrapper.AudioSource.EARPIECE;
        }
    }

    /**
     * Toggling reachability off and on when the network type changes makes the core notice the new
     * network. The first network after start is "net_gain", and moving from one type to another is
     * "switch".
     */
    public void updateNetworkReachability() {
        if (mLinphoneCore != null && mContext != null) {

            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            String connectionState = "net_gain";

            // A network that is neither connected nor disconnected, such as one still connecting,
            // changes nothing and still reports "net_gain".
            if (activeNetwork != null && activeNetwork.getState() != NetworkInfo.State.DISCONNECTED) {
                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    boolean connectivityHasChanged = activeNetwork.getType() != mLastNetworkType;
                    if (connectivityHasChanged) {
                        Logger.debug(TAG, "Connectivity has changed.");
                        mLinphoneCore.setNetworkReachable(false);
                        connectionState = mLastNetworkType == -1 ? "net_gain" : "switch";
                    }

                    mLinphoneCore.setNetworkReachable(true);

                    // Iterated right away so the reachability change is processed before the next
                    // timer tick.
                    mLinphoneCore.iterate();
                    mLastNetworkType = activeNetwork.getType();

                    setLinphoneDns(cm);
                }
            } else {
                Logger.debug(TAG, "No connectivity: setting network unreachable");
                mLinphoneCore.setNetworkReachable(false);
                connectionState = "net_loss";
            }

            // Logged only during a call and throttled by CONNECTION_CHANGED_TOLERANCE; the
            // SIPCallId ties the event to the call.
            if(mLinphoneCore.getCurrentCall() != null && ((System.currentTimeMillis() - previousConnectionChangeTime) > CONNECTION_CHANGED_TOLERANCE)) {
                previousConnectionChangeTime = System.currentTimeMillis();
                HashMap<String, String> networkStateChangeDuringCallHashMap = new HashMap<>();
                networkStateChangeDuringCallHashMap.put("callId", SIPCallId);
                networkStateChangeDuringCallHashMap.put("type", connectionState);

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("voipActiveNetworkEvent", networkStateChangeDuringCallHashMap);
            }
        }
    }

    public void setLinphoneDns(ConnectivityManager cm) {
        // Android O is API 26, where getActiveNetwork and per-network link properties are read for
        // the DNS list.
        if(mLinphoneCore != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Network activeNetwork = cm.getActiveNetwork();

            List<InetAddress> listDns = null;

            if(cm.getLinkProperties(activeNetwork) != null) {
                listDns = cm.getLinkProperties(activeNetwork).getDnsServers();
            }

            // Public fallback resolvers are always appended so the list is never empty
            String[] avoidEmptyLinphoneDns;

            if(listDns != null) {
                // Two extra slots follow the link's resolvers. With two link DNS servers the array
                // has 4 entries: the link servers first, then the two fixed fallbacks.
                avoidEmptyLinphoneDns = new String[listDns.size() +2];
                int i = 0;
                for (InetAddress inetAddress : listDns) {
                    avoidEmptyLinphoneDns[i] = inetAddress.getHostAddress();
                    i++;
                }
                avoidEmptyLinphoneDns[i] = "8.8.8.8";
                avoidEmptyLinphoneDns[i +1] = "8.8.4.4";
            } else {
                avoidEmptyLinphoneDns = new String[]{"8.8.8.8", "8.8.4.4"};
            }

            Logger.debug(TAG, "DNS size linphone dns" +avoidEmptyLinphoneDns.length);
            Logger.debug(TAG, "DNS list of linphne dns's " + Arrays.toString(avoidEmptyLinphoneDns));
            mLinphoneCore.setDnsServers(avoidEmptyLinphoneDns);
        }
    }

    /**
     * Maps MvnoUtil's status to the lowercase value sent in answerCall's header. It gives an empty
     * string when the API or context is missing or no status is returned, and "unknown" for any
     * unlisted status.
     */
    public String getMvnoStatus(){
        MvnoUtil.Status status = null;
        if(gartaBexAPI != null && mContext != null){
            status = MvnoUtil.getMvnoStatus(gartaBexAPI, mContext);
        }

        String mvnoStatus = "";
        if(status != null) {
            switch (status) {
                case PROSPECTIVE:
                    mvnoStatus = "prospective";
                    break;
                case INACTIVE:
                    mvnoStatus = "inactive";
                    break;
                case SIM_ABSENT:
                    mvnoStatus = "sim_absent";
                    break;
                case OFF_NETWORK:
                    mvnoStatus = "off_network";
                    break;
                case NO_DATA:
                    mvnoStatus = "no_data";
                    break;
                case HAS_DATA:
                    mvnoStatus = "has_data";
                    break;
                default:
                    mvnoStatus = "unknown";
                    break;
            }
        }
        return mvnoStatus;
    }
}
