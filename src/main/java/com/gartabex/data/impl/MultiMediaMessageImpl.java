/*
 * Extends the base message with a media URL, an SMS asset, MIME and asset types and a key, all
 * passed to the constructor. Only the media URL can change afterwards.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.MultiMediaMessage;

public class MultiMediaMessageImpl extends MessageImpl implements MultiMediaMessage {

    /**
     * Distinct from the content's media URL: the base constructor builds the content with a null
     * URL, so this field is the only media URL this class holds.
     */
    private String mediaUrl;
    private String smsAsset;
    private String mimeType;
    private String assetType;
    private String key;

    public MultiMediaMessageImpl(String messageId, String conversationId, ContactMethod author, String text, boolean localMessage,
                                 String mediaUrl, String smsAsset, String mimeType, String assetType, String key) {
        super(messageId, conversationId, author, text, localMessage);
        this.mediaUrl = mediaUrl;
        this.smsAsset = smsAsset;
        this.mimeType = mimeType;
        this.assetType = assetType;
        this.key = key;
    }

    @Override
    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Replaces only this field; the content object is left as it is.
     */
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    @Override
    public String getSmsAsset() {
        return smsAsset;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getAssetType() {
        return assetType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Appends a second brace group after the base text; the key is not printed.
        return super.toString() + "{mediaUrl=" + mediaUrl + ", smsAsset=" + smsAsset + ", mimeType=" + mimeType + ", assetType=" + assetType + "}";
    }
}
