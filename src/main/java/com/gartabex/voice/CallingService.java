/*
 * Contract for the calling layer the app uses. It places, answers, declines and ends calls, and
 * handles audio routing, muting, DTMF tones and emojitones. It also manages call-log history:
 * fetching, filtering by persona, date or conversation, marking as read, and deleting. The engine
 * underneath is supplied through setCallStack as a CallStackWrapper, and audio routes use that
 * interface's AudioSource enum. Listeners are BaseCallingServiceHandler instances, and as a
 * Destroyable it has a teardown step.
 */
package com.gartabex.voice;

import com.gartabex.data.CallLog;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.Destroyable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface CallingService extends Destroyable {

    /**
     * Tells makeCall how to read the identifier: as a JID, as a phone number, or as unknown.
     */
    enum CallAddressType { JID, PSTN, UNKNOWN }

    void refreshCallHistory();

    void startEchoCalibration();

    List<CallLog> getCallHistorySinceDate(Persona persona, long date);

    void deleteCallHistoryForPersona(List<CallLog> callLogs, Persona toDeleteFor);

    void addCallingListener(BaseCallingServiceHandler handler);

    void removeCallingListener(BaseCallingServiceHandler handler);

    void makeCall(String identifier, CallingService.CallAddressType type, String otherPartyDisplayName);

    void setup();

    void answerCall(GartaBexCall call);

    void fetchCallLogs();

    boolean isActiveCall();

    void playEmojitone(File emojitoneAudioFile);

    int getCallSize();

    boolean isMicMuted();

    void endCall(GartaBexCall call);

    void declineCall(GartaBexCall call);

    GartaBexCall getCall(String address);

    GartaBexCall getActiveCall();

    String getCallID();

    void sendDTMF(char dtmf);

    void setAudioSource(CallStackWrapper.AudioSource source);

    CallStackWrapper.AudioSource getPreviousAudioSource();

    void muteMicrophone(boolean mute);

    boolean isAudioSourceEnabled(CallStackWrapper.AudioSource source);

    boolean isBluetoothConnected();

    /**
     * The longer overload also carries a call id and a conversation id; the shorter one has the
     * same parameters as CallStackListener.onIncomingCall.
     */
    void onIncomingCall(GartaBexCall.CallState callState, String fromAddress, String otherPartyDisplayName, long beginTimestamp, String callId, String conversationId);

    void onIncomingCall(GartaBexCall.CallState callState, String fromAddress, String otherPartyDisplayName, long beginTimestamp);

    void refreshRingtone(String ringTone);

    void dismissInAppCallActivity(String callingFromNumber);

    void setCallStack(CallStackWrapper stack);

    ArrayList<CallLog> getCallLogHistory();

    ArrayList<CallLog> getMissedCallLogHistory();

    ArrayList<CallLog> getVoicemailCalls();

    void getCallLogList();

    /**
     * Takes the list to fill as a parameter rather than returning one, unlike
     * getCallLogsByConversationIdFromDatabase.
     */
    void getCallLogsByConversationId(String conversationId, ArrayList<CallLog> callHistoryInConversation);

    /**
     * Marks a whole list of call logs; markCallLogAsReadFromService takes a single call id
     * instead.
     */
    void markCallLogAsRead(List<CallLog> callLogList, Persona persona, boolean isRead);

    void markCallLogAsReadFromService(String callId, Persona persona, boolean isRead);

    void removeCallLogs(List<CallLog> callLogList);

    ArrayList<CallLog> getCallLogsByConversationIdFromDatabase(String conversationId);

    boolean hasCurrentPersonaHasCallLogs();

    void stopRingSound();

    void stopRingerSoundOnPressingVolumeButton();

    boolean isNativeCallActive();
}
