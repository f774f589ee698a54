// Stand-in for the liblinphone call statistics (the stand-in engine streams no media, so a call has none).
package org.linphone.core;

public interface LinphoneCallStats {
    float getDownloadBandwidth();

    float getUploadBandwidth();

    float getJitterBufferSize();

    long getLatePacketsCumulativeNumber();

    float getLocalLateRate();

    float getLocalLossRate();

    float getReceiverInterarrivalJitter();

    float getReceiverLossRate();

    float getRoundTripDelay();

    float getSenderLossRate();
}
