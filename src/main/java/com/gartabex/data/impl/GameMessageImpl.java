/*
 * Extends the base message with a game's sender-side fields (action, game and session ids, image
 * URL, media key, asset and MIME type) and a receiver-side image with key and types. The three
 * constructors chain: the full one sets the sender side and leaves the receiver side null, the
 * second copies the sender side from another game message and adds the receiver side, and the
 * third feeds a stored message into the second so both sides are copied.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.GameMessage;

public class GameMessageImpl extends MessageImpl implements GameMessage {

    /**
     * These fields are not final because the second constructor assigns the receiver fields after
     * its this(...) call has finished.
     */
    private Action action;
    private String gameId;
    private String sessionId;
    private String imageUrl;
    private String mediaKey;
    private String assetType;
    private String mimeType;
    private String receiverUrl;
    private String receiverKey;
    private String receiverAssetType;
    private String receiverMimeType;

    public GameMessageImpl(Action action, String messageId, String conversationId, ContactMethod author, String text, boolean localMessage,
                           String gameId, String sessionId, String imageUrl, String mediaKey, String assetType, String mimeType) {
        super(messageId, conversationId, author, text, localMessage);
        this.action = action;
        this.gameId = gameId;
        this.sessionId = sessionId;
        this.imageUrl = imageUrl;
        this.mediaKey = mediaKey;
        this.assetType = assetType;
        this.mimeType = mimeType;
    }

    /** The sender's part comes from senderMessage, the receiver's image and key from the other arguments. */
    public GameMessageImpl(Action action, String messageId, String conversationId, ContactMethod author, String text, boolean localMessage,
                           GameMessageImpl senderMessage, String receiverUrl, String receiverKey, String receiverAssetType, String receiverMimeType) {
        // this(...) must come first in a constructor, so the sender's six fields are read from
        // senderMessage inline. A null senderMessage fails here with a NullPointerException.
        this(action, messageId, conversationId, author, text, localMessage, senderMessage.gameId, senderMessage.sessionId,
                senderMessage.imageUrl, senderMessage.mediaKey, senderMessage.assetType, senderMessage.mimeType);
        // With the first constructor these four stay null; only this constructor path fills them.
        this.receiverUrl = receiverUrl;
        this.receiverKey = receiverKey;
        this.receiverAssetType = receiverAssetType;
        this.receiverMimeType = receiverMimeType;
    }

    /** Rebuilds a stored message: the game fields come from stored. */
    public GameMessageImpl(String messageId, String conversationId, ContactMethod author, String text, boolean localMessage, GameMessageImpl stored) {
        // Passing stored as both the action source and senderMessage copies every game field. The
        // timestamp is not copied: MessageImpl's constructor stamps the current time.
        this(stored.action, messageId, conversationId, author, text, localMessage, stored, stored.receiverUrl, stored.receiverKey,
                stored.receiverAssetType, stored.receiverMimeType);
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public String getGameId() {
        return gameId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getMediaKey() {
        return mediaKey;
    }

    @Override
    public String getAssetType() {
        return assetType;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getReceiverUrl() {
        return receiverUrl;
    }

    @Override
    public String getReceiverKey() {
        return receiverKey;
    }

    @Override
    public String getReceiverAssetType() {
        return receiverAssetType;
    }

    @Override
    public String getReceiverMimeType() {
        return receiverMimeType;
    }
}
