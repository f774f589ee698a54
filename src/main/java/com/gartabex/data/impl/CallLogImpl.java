/*
 * Mutable call-history entry that is built with the default constructor and filled through
 * setters, including the other party's address, which only this class can set. Identity rests on
 * callId alone. Two entries with the same callId are equal whatever their other fields, and an
 * entry without a callId equals only itself. The selected flag is state for the screen and is kept
 * out of serialization.
 */
package com.gartabex.data.impl;

import com.gartabex.data.CallLog;
import com.gartabex.data.ContactMethod;

public class CallLogImpl implements CallLog {

    private String id;
    private String callId;
    private CallType callType;
    private boolean read;
    private String conversationId;
    private double cost;
    private long duration;
    private long callTimeStamp;
    private String otherPartyAddress;
    private ContactMethod otherPartyContactMethod;
    /**
     * Transient, so Java serialization and Gson both skip it and a restored entry starts
     * unselected.
     */
    private transient boolean selected;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public void setCallId(String callId) {
        this.callId = callId;
    }

    @Override
    public CallType getCallType() {
        return callType;
    }

    @Override
    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    @Override
    public void setAsRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public void setCost(double cost) {
        this.cost = cost;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public long getCallTimeStamp() {
        return callTimeStamp;
    }

    @Override
    public void setCallTimeStamp(long callTimeStamp) {
        this.callTimeStamp = callTimeStamp;
    }

    @Override
    public String getOtherPartyAddress() {
        return otherPartyAddress;
    }

    public void setOtherPartyAddress(String otherPartyAddress) {
        this.otherPartyAddress = otherPartyAddress;
    }

    @Override
    public ContactMethod getOtherPartyContactMethod() {
        return otherPartyContactMethod;
    }

    @Override
    public void setOtherPartyContactMethod(ContactMethod otherPartyContactMethod) {
        this.otherPartyContactMethod = otherPartyContactMethod;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any CallLog, not just this class, and compares through getCallId. A null callId
        // here makes this entry equal only to itself.
        return this == other || (other instanceof CallLog && callId != null && callId.equals(((CallLog) other).getCallId()));
    }

    @Override
    public int hashCode() {
        // Entries that are equal by callId share this hash. Every entry with a null callId hashes
        // to 0, yet those entries are not equal to each other.
        return callId == null ? 0 : callId.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out id, cost and the contact method.
        return getClass().getSimpleName() + "{callId=" + callId + ", type=" + callType + ", read=" + read + ", conversationId="
                + conversationId + ", duration=" + duration + ", timestamp=" + callTimeStamp + ", otherParty=" + otherPartyAddress + "}";
    }
}
