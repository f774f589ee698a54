package com.gartabex.data;

/** A campaign message sent by the service into a conversation. */
public interface NpConvoMessage extends Message {

    String getSenderId();

    String getRecipientId();

    String getCampaignId();

    String getActionUri();

    String getImageUrl();

    String getPushMessage();

    String getInboxMessage();

    String getFooterImageUrl();

    String getIconImageUrl();
}
