/*
 * A call log entry that also describes a voicemail recording. It extends CallLogImpl with the
 * recording's URL, local path, MIME type, asset type, SMS asset and key. All of these except the
 * path are read through the VoiceMailCallLog getters.
 */
package com.gartabex.data.impl;

import com.gartabex.data.VoiceMailCallLog;

public class VoiceMailCallLogImpl extends CallLogImpl implements VoiceMailCallLog {

    private String voicemailUrl;
    private String mimeType;
    private String assetType;
    private String smsAsset;
    private String key;
    private String voicemailPath;

    /**
     * Leaves every voicemail field null; the setters fill them afterwards.
     */
    public VoiceMailCallLogImpl() {
    }

    /**
     * The call fields go through the inherited setters and the voicemail fields are assigned
     * directly. smsAsset and key stay null here, and key can be set later through setKey.
     */
    public VoiceMailCallLogImpl(String conversationId, CallType callType, long callTimeStamp, String assetType, String mimeType,
                                String voicemailUrl, String voicemailPath) {
        setConversationId(conversationId);
        setCallType(callType);
        setCallTimeStamp(callTimeStamp);
        this.assetType = assetType;
        this.mimeType = mimeType;
        this.voicemailUrl = voicemailUrl;
        this.voicemailPath = voicemailPath;
    }

    @Override
    public String getVoicemailUrl() {
        return voicemailUrl;
    }

    public void setVoicemailUrl(String voicemailUrl) {
        this.voicemailUrl = voicemailUrl;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    @Override
    public String getSmsAsset() {
        return smsAsset;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
