package com.gartabex.data;

/** A call-history entry that carries a voicemail recording. */
public interface VoiceMailCallLog extends CallLog {

    String getVoicemailUrl();

    String getMimeType();

    String getAssetType();

    String getSmsAsset();

    String getKey();
}
