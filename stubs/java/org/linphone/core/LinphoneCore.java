// Stand-in for the liblinphone core (legacy Java API). A calling engine is a device, so this one carries no audio
// and talks to no SIP server: calls only go through their states. An outgoing call starts in OutgoingInit and
// each iterate() moves it one step: OutgoingProgress, OutgoingRinging, Connected (the far end answers),
// StreamsRunning. Terminating or declining ends it (CallEnd); the next iterate() releases it (CallReleased).
// Accepting an incoming call connects it.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum GlobalState { GlobalOff, GlobalOn }

    public enum RegistrationState { RegistrationNone, RegistrationOk, RegistrationFailed }

    public enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }

    public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }

    public enum LogCollectionUploadState { LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered }

    public enum AuthMethod { HttpDigest, Tls }

    public enum MediaDirection { Inactive, SendOnly, RecvOnly, SendRecv }

    /** SIP ports per transport: 0 = off, -1 = any free port. */
    public static class Transports {
        public int udp;
        public int tcp;
        public int tls;
    }

    private static final Map<LinphoneCall.State, LinphoneCall.State> NEXT = new EnumMap<LinphoneCall.State, LinphoneCall.State>(LinphoneCall.State.class);

    static {
        NEXT.put(LinphoneCall.State.OutgoingInit, LinphoneCall.State.OutgoingProgress);
        NEXT.put(LinphoneCall.State.OutgoingProgress, LinphoneCall.State.OutgoingRinging);
        NEXT.put(LinphoneCall.State.OutgoingRinging, LinphoneCall.State.Connected);
        NEXT.put(LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
        NEXT.put(LinphoneCall.State.CallEnd, LinphoneCall.State.CallReleased);
        NEXT.put(LinphoneCall.State.Error, LinphoneCall.State.CallReleased);
    }

    private final LinphoneCoreListener listener;
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<LinphoneCall>();
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<LinphoneProxyConfig>();
    private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<LinphoneAuthInfo>();
    /**
     * A fixed codec list; liblinphone offers whichever codecs its build includes.
     */
    private final List<PayloadType> payloadTypes = new ArrayList<PayloadType>(Arrays.asList(
            new PayloadType("PCMU", 8000, 1), new PayloadType("PCMA", 8000, 1), new PayloadType("opus", 48000, 2),
            new PayloadType("speex", 8000, 1), new PayloadType("speex", 16000, 1), new PayloadType("speex", 32000, 1),
            new PayloadType("GSM", 8000, 1), new PayloadType("G722", 8000, 1)));
    private LinphoneProxyConfig defaultProxyConfig;
    private LinphoneNatPolicy natPolicy;
    private Transports transports = new Transports();
    private String[] dnsServers;
    private String userAgent;
    private String rootCa;
    private String ringback;
    private String remoteRingbackTone;
    private Object context;
    private int cpuCount = 1;
    private int incomingTimeout;
    private volatile boolean networkReachable;
    private volatile boolean micMuted;
    private volatile boolean speakerEnabled;
    private boolean useRfc2833ForDtmfs;
    private boolean keepAlive;
    private boolean videoEnabled;
    private boolean echoCancellation;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
        listener.globalState(this, GlobalState.GlobalOn, "Ready");
    }

    public String getVersion() {
        // A fixed string, not the liblinphone version number.
        return "stand-in";
    }

    /**
     * Like several setters below, it only stores the value; the engine never applies it, whereas
     * liblinphone does.
     */
    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public void setCpuCount(int count) {
        cpuCount = count;
    }

    public void setIncomingTimeout(int seconds) {
        incomingTimeout = seconds;
    }

    public void setRootCA(String path) {
        rootCa = path;
    }

    public void enableKeepAlive(boolean enable) {
        keepAlive = enable;
    }

    public void setRingback(String path) {
        ringback = path;
    }

    public void setRemoteRingbackTone(String path) {
        remoteRingbackTone = path;
    }

    public Transports getSignalingTransportPorts() {
        Transports copy = new Transports();
        copy.udp = transports.udp;
        copy.tcp = transports.tcp;
        copy.tls = transports.tls;
        return copy;
    }

    public void setSignalingTransportPorts(Transports transports) {
        this.transports = transports;
    }

    public void setDnsServers(String[] servers) {
        dnsServers = servers;
    }

    public void enableVideo(boolean capture, boolean display) {
        videoEnabled = capture || display;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public LinphoneNatPolicy createNatPolicy() {
        return new LinphoneNatPolicy();
    }

    public void setNatPolicy(LinphoneNatPolicy policy) {
        natPolicy = policy;
    }

    public void enableEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    /** Null when the engine has no such codec. */
    public PayloadType findPayloadType(String mime, int clockRate, int channels) {
        for (PayloadType payloadType : payloadTypes) {
            if (payloadType.matches(mime, clockRate, channels)) {
                return payloadType;
            }
        }
        return null;
    }

    public void enablePayloadType(PayloadType payloadType, boolean enable) throws LinphoneCoreException {
        payloadType.enabled = enable;
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
        useRfc2833ForDtmfs = use;
    }

    public boolean getUseRfc2833ForDtmfs() {
        return useRfc2833ForDtmfs;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        // Identity, proxy and route are checked only for null and then dropped; the config keeps
        // just the register flag.
        if (identity == null || proxy == null) {
            throw new LinphoneCoreException("Identity and proxy are required");
        }
        return new LinphoneProxyConfig(enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig config) throws LinphoneCoreException {
        if (!proxyConfigs.contains(config)) {
            proxyConfigs.add(config);
        }
    }

    public void removeProxyConfig(LinphoneProxyConfig config) {
        proxyConfigs.remove(config);
        if (defaultProxyConfig == config) {
            defaultProxyConfig = null;
        }
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig config) {
        defaultProxyConfig = config;
    }

    public void setNetworkReachable(boolean reachable) {
        boolean changed = networkReachable != reachable;
        networkReachable = reachable;
        if (changed) {
            listener.networkReachableChanged(this, reachable);
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /**
     * Ignores the call and returns default parameters; liblinphone copies the call's current
     * parameters.
     */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return new LinphoneCallParams();
    }

    /**
     * The params are not applied to the call here, unlike liblinphone.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (!networkReachable) {
            throw new LinphoneCoreException("Network is unreachable");
        }
        LinphoneCall call = new LinphoneCall(to);
        calls.add(call);
        move(call, LinphoneCall.State.Idle, LinphoneCall.State.OutgoingInit, "Starting outgoing call", null);
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (!move(call, LinphoneCall.State.IncomingReceived, LinphoneCall.State.Connected, "Connected", null)) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
    }

    /**
     * Every reason is reported with SIP code 603 and phrase Decline; liblinphone maps the reason
     * to its own code, such as 486 for busy.
     */
    public void declineCall(LinphoneCall call, Reason reason) {
        LinphoneCall.State state = call.getState();
        if (state == LinphoneCall.State.IncomingReceived) {
            move(call, state, LinphoneCall.State.CallEnd, "Call declined", new ErrorInfo(reason, 603, "Decline"));
        }
    }

    public void terminateCall(LinphoneCall call) {
        for (LinphoneCall.State state = call.getState(); !state.isEnded(); state = call.getState()) {
            if (move(call, state, LinphoneCall.State.CallEnd, "Call terminated", null)) {
                return;
            }
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls) {
            terminateCall(call);
        }
    }

    /** The call being set up or in progress (an incoming call only once accepted). */
    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            LinphoneCall.State state = call.getState();
            if (!state.isEnded() && state != LinphoneCall.State.IncomingReceived && state != LinphoneCall.State.Idle) {
                return call;
            }
        }
        return null;
    }

    /** Moves every call one step further. */
    public void iterate() {
        for (LinphoneCall call : calls) {
            LinphoneCall.State state = call.getState();
            LinphoneCall.State next = NEXT.get(state);
            if (next != null && move(call, state, next, next.name(), null) && next == LinphoneCall.State.CallReleased) {
                calls.remove(call);
            }
        }
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /** There is no media stream to carry tones, so DTMF goes nowhere. */
    public void sendDtmf(char number) {
    }

    /**
     * Plays no local tone, unlike liblinphone, which plays the DTMF tone on the local sound card.
     */
    public void playDtmf(char number, int durationMs) {
    }

    public void startEchoCalibration(LinphoneCoreListener calibrationListener) throws LinphoneCoreException {
        // Reports DoneNoEcho with zero delay at once, where liblinphone measures the echo delay
        // and reports it later through the listener.
        calibrationListener.ecCalibrationStatus(this, EcCalibratorStatus.DoneNoEcho, 0, null);
    }

    public void destroy() {
        terminateAllCalls();
        iterate();
        listener.globalState(this, GlobalState.GlobalOff, "Off");
    }

    boolean move(LinphoneCall call, LinphoneCall.State from, LinphoneCall.State to, String message, ErrorInfo info) {
        if (!call.moveTo(from, to, info)) {
            return false;
        }
        listener.callState(this, call, to, message);
        return true;
    }
}
