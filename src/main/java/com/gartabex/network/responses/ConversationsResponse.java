/*
 * Models conversation history with the same nesting as the call log. ConversationHistory holds
 * Data, Data holds an array of Message, and each Message holds its MessageParty array. Every class
 * offers getters only. Callers walk getData().getMessages() and then each message's parties, so a
 * null check is needed at each level that might be missing.
 */
package com.gartabex.network.responses;

/** {"data": {"messages": [Message]}} */
public class ConversationsResponse extends Response<ConversationsResponse.ConversationHistory> {

    public ConversationsResponse() {
        super(ConversationsResponse.ConversationHistory.class);
    }

    public static class ConversationHistory {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        private Message[] messages;

        public Message[] getMessages() {
            return messages;
        }
    }

    /**
     * One message. Its body text and media fields sit side by side, and gameMessage marks messages
     * that belong to a game.
     */
    public static class Message {
        private String msgId;
        private String conversationId;
        private String fromJid;
        private String body;
        private String messageType;
        /**
         * A long, like MessageParty.created; no unit is fixed here.
         */
        private long created;
        private String mediaURL;
        /**
         * A second media URL kept apart from mediaURL; both are read-only strings.
         */
        private String mediaSmsURL;
        private String mediaMimeType;
        private String mediaAssetType;
        private String mediaKey;
        private boolean gameMessage;
        /**
         * Each recipient or sender is a party. The sender flag shows which one sent the message.
         */
        private MessageParty[] messageParties;

        public String getMsgId() {
            return msgId;
        }

        public String getConversationId() {
            return conversationId;
        }

        public String getFromJid() {
            return fromJid;
        }

        public String getBody() {
            return body;
        }

        public String getMessageType() {
            return messageType;
        }

        public long getCreated() {
            return created;
        }

        public String getMediaURL() {
            return mediaURL;
        }

        public String getMediaSmsURL() {
            return mediaSmsURL;
        }

        public String getMediaMimeType() {
            return mediaMimeType;
        }

        public String getMediaAssetType() {
            return mediaAssetType;
        }

        public String getMediaKey() {
            return mediaKey;
        }

        public boolean isGameMessage() {
            return gameMessage;
        }

        public MessageParty[] getMessageParties() {
            return messageParties;
        }
    }

    /**
     * Per-party delivery state. delivered and read are separate flags, and each party has its own
     * created value.
     */
    public static class MessageParty {
        private String jid;
        private boolean sender;
        private boolean delivered;
        private boolean read;
        private long created;

        public String getJid() {
            return jid;
        }

        public boolean isSender() {
            return sender;
        }

        public boolean isDelivered() {
            return delivered;
        }

        public boolean isRead() {
            return read;
        }

        public long getCreated() {
            return created;
        }
    }
}
