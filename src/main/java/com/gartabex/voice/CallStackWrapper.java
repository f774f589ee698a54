/*
 * Contract between the voice layer and a calling engine. It covers the engine's life cycle
 * (initializing with a JID and password, connecting, disconnecting, tearing down), actions on
 * individual GartaBexCall objects, switches for audio routes and the microphone, control of
 * ringing and vibration, and notices of moving to the foreground or background. Events come back
 * through CallStackListener instances, which callers add and remove; as a Destroyable it also has
 * a teardown step.
 */
package com.gartabex.voice;

import com.gartabex.data.GartaBexCall;
import com.gartabex.npi.Destroyable;

import java.io.File;

/** The calling engine (SIP): account, calls, audio routing and ringing, with the events it reports. */
public interface CallStackWrapper extends Destroyable {

    /**
     * Audio routes; getPreviousAudioSource and onAudioSourceChanged report them.
     */
    enum AudioSource { EARPIECE, SPEAKER, BLUETOOTH }

    /**
     * Failure callbacks are split between setup stages (initialization, connection, proxy
     * configuration, authorization) and failures of a single call.
     */
    interface CallStackListener {
        void onInitializationFailed();

        void onConnectFailed();

        void onProxyConfigurationFailed();

        void onAuthorizationError();

        void onMakeCallStarted(String toAddress);

        void onMakeCallFailed(String toAddress);

        void onCallConnected(String toAddress);

        /**
         * An incoming call is reported as a state, the caller's address, a display name and a
         * begin timestamp rather than as a GartaBexCall.
         */
        void onIncomingCall(GartaBexCall.CallState callState, String fromAddress, String otherPartyDisplayName, long beginTimestamp);

        void onCallEnded(String toAddress);

        /** The error is the engine's error info for the failed call. */
        void onCallingErrorReceived(Object error);

        void onVideoRequestRecieved();

        void onAudioSourceChanged(AudioSource source, boolean enabled);
    }

    void addCallStackListener(CallStackListener listener);

    void removeCallStackListener(CallStackListener listener);

    void initializeCallStack(String jid, String password);

    void connect(String username, String password);

    void disconnect(String jid);

    void tearDown(String jid);

    /**
     * Places an outgoing call to a SIP address; answerCall also takes the token and npcId.
     */
    void makeTheDamnCall(String sipAddress, String token, String npcId);

    void answerCall(GartaBexCall call, String token, String npcId);

    void declineCall(GartaBexCall call);

    void terminateCall(GartaBexCall call);

    /**
     * Takes no call argument, unlike terminateCall.
     */
    void forceTerminateCall();

    boolean isActiveCall();

    boolean isPhoneBusy();

    String getCallID();

    void sendDTMF(char number);

    void playEmojitone(File file);

    void setMuted(boolean muted);

    boolean isMicMuted();

    void setDefaultAudio(boolean enabled);

    void setEarpieceAudio(boolean enabled);

    void setSpeakerPhoneEnabled(boolean enabled);

    void setBluetoothEnabled(boolean enabled);

    boolean isDefaultAudioEnabled();

    boolean isSpeakerPhoneEnabled();

    boolean isBluetoothEnabled();

    boolean isBluetoothConnected();

    AudioSource getPreviousAudioSource();

    void startRingingOnIncomingCall();

    void vibrateForSecondCall();

    void refreshRingtone(String notificationRingtone);

    void stopRinging();

    void stopRingerSoundOnPressingVolumeButton();

    void startEchoCalibration();

    void changedToForeground();

    /**
     * Besides the plain foreground and background notices there is a separate pair with a delay.
     */
    void changedToBackground();

    void changedToBackgroundWithDelay();

    void changedToForegroundFromDelayed();
}
