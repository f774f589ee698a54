/*
 * Extends the base message with sender and recipient ids, a campaign id, an action URI, push and
 * inbox texts and three image URLs. Unlike the base constructor, this one takes an explicit
 * timestamp, and that timestamp replaces the construction time.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.NpConvoMessage;

public class NpConvoMessageImpl extends MessageImpl implements NpConvoMessage {

    private String senderId;
    private String recipientId;
    private String campaignId;
    private String actionUri;
    private String imageUrl;
    private String pushMessage;
    private String inboxMessage;
    private String footerImageUrl;
    private String iconImageUrl;

    public NpConvoMessageImpl(String messageId, String conversationId, ContactMethod author, String text, boolean localMessage,
                              String senderId, String recipientId, String campaignId, String actionUri, String imageUrl,
                              long timestamp, String pushMessage, String inboxMessage, String footerImageUrl, String iconImageUrl) {
        super(messageId, conversationId, author, text, localMessage);
        // This must run after super(...), because the base constructor stamps the current time
        // first. Moving it earlier is not possible, and leaving it out would keep the construction
        // time instead of the given one.
        setTimestamp(timestamp);
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.campaignId = campaignId;
        this.actionUri = actionUri;
        this.imageUrl = imageUrl;
        this.pushMessage = pushMessage;
        this.inboxMessage = inboxMessage;
        this.footerImageUrl = footerImageUrl;
        this.iconImageUrl = iconImageUrl;
    }

    @Override
    public String getSenderId() {
        return senderId;
    }

    @Override
    public String getRecipientId() {
        return recipientId;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public String getActionUri() {
        return actionUri;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getPushMessage() {
        return pushMessage;
    }

    @Override
    public String getInboxMessage() {
        return inboxMessage;
    }

    @Override
    public String getFooterImageUrl() {
        return footerImageUrl;
    }

    @Override
    public String getIconImageUrl() {
        return iconImageUrl;
    }

    @Override
    public String toString() {
        // Only five of the extra fields are appended; the push and inbox texts and the footer and
        // icon URLs are not printed.
        return super.toString() + "{senderId=" + senderId + ", recipientId=" + recipientId + ", campaignId=" + campaignId
                + ", actionUri=" + actionUri + ", imageUrl=" + imageUrl + "}";
    }
}
