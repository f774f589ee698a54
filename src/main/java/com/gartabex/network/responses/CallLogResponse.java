/*
 * Models the call-log reply as a chain of nested classes: CallHistory holds Data, Data holds an
 * array of VoiceCall, and each VoiceCall holds its VoiceCallParty array. The constructor passes
 * the CallHistory class to Response so the type matches the generic argument. Every class offers
 * getters only, so its values come from whatever fills the fields. Callers reach a call through
 * getData().getVoiceCalls(), and a missing level will show up as null.
 */
package com.gartabex.network.responses;

/** {"data": {"voiceCalls": [VoiceCall]}} */
public class CallLogResponse extends Response<CallLogResponse.CallHistory> {

    public CallLogResponse() {
        super(CallLogResponse.CallHistory.class);
    }

    /**
     * The top-level wrapper. Its only field is data, which must be non-null before the calls can
     * be reached.
     */
    public static class CallHistory {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        /**
         * The getter returns this same array, so any change a caller makes to it also changes the
         * response object.
         */
        private VoiceCall[] voiceCalls;

        public VoiceCall[] getVoiceCalls() {
            return voiceCalls;
        }
    }

    public static class VoiceCall {
        private String id;
        private String callid;
        private String conversationId;
        /**
         * created is a long and duration and cost are ints; no unit is set for any of them in this
         * class.
         */
        private long created;
        private int duration;
        private int cost;
        private boolean missedCall;
        private String mediaUrl;
        private String mediaAssetType;
        private String mediaMimeType;
        private String mediaKey;
        /**
         * Lists each party to the call, with flags for caller, read and deleted.
         */
        private VoiceCallParty[] voiceCallParties;

        public String getId() {
            return id;
        }

        public String getCallid() {
            return callid;
        }

        public String getConversationId() {
            return conversationId;
        }

        public long getCreated() {
            return created;
        }

        public int getDuration() {
            return duration;
        }

        public int getCost() {
            return cost;
        }

        public boolean isMissedCall() {
            return missedCall;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

        public String getMediaAssetType() {
            return mediaAssetType;
        }

        public String getMediaMimeType() {
            return mediaMimeType;
        }

        public String getMediaKey() {
            return mediaKey;
        }

        public VoiceCallParty[] getVoiceCallParties() {
            return voiceCallParties;
        }
    }

    /**
     * One participant in a call, identified by jid. The caller flag tells the side that placed the
     * call.
     */
    public static class VoiceCallParty {
        private String jid;
        private boolean caller;
        private boolean read;
        private boolean deleted;

        public String getJid() {
            return jid;
        }

        public boolean isCaller() {
            return caller;
        }

        public boolean isRead() {
            return read;
        }

        public boolean isDeleted() {
            return deleted;
        }
    }
}
