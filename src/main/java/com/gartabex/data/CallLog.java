/*
 * Describes one call-history entry as a serializable bean with paired getters and setters; the
 * other party's address can be read here but only set through CallLogImpl.
 */
package com.gartabex.data;

import java.io.Serializable;

/** One entry of the call history. */
public interface CallLog extends Serializable {

    enum CallType {
        INCOMING, OUTGOING, MISSED
    }

    String getId();

    void setId(String id);

    String getCallId();

    void setCallId(String callId);

    CallType getCallType();

    void setCallType(CallType callType);

    boolean isRead();

    void setAsRead(boolean read);

    String getConversationId();

    void setConversationId(String conversationId);

    double getCost();

    void setCost(double cost);

    long getDuration();

    void setDuration(long duration);

    long getCallTimeStamp();

    void setCallTimeStamp(long callTimeStamp);

    String getOtherPartyAddress();

    ContactMethod getOtherPartyContactMethod();

    void setOtherPartyContactMethod(ContactMethod otherPartyContactMethod);

    /**
     * Selection for list screens; CallLogImpl keeps it transient, so it is not serialized.
     */
    boolean isSelected();

    void setSelected(boolean selected);
}
