/*
 * Probes the microphone for a recording setup that AudioRecord accepts, and checks whether the
 * device reports a microphone at all. getAudioConfig walks the format, sample-rate and channel
 * tables in nested order. For each combination it creates a test recorder and releases it at once.
 * It returns the first combination that initializes as an AudioConfig, or null if none does or the
 * hardware can't be queried.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.gartabex.util.Logger;

public class AudioUtils {

    private static String TAG = "AudioUtils";
    /**
     * The table order sets the preference: formats are the outer loop, so tries run
     * 16-bit/44100/mono, 16-bit/44100/stereo, 16-bit/16000/mono and so on, reaching 8-bit only
     * after every 16-bit pair fails.
     */
    private static final int[] sample_rates = {44100, 16000, 22050, 11025, 8000};
    private static final int[] configs = {AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_CONFIGURATION_STEREO};
    private static final int[] formats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};

    public static AudioConfig getAudioConfig() {
        boolean found = false;

        int sample_rate = -1;
        int channel_config = -1;
        int format = -1;

        // Try to initialize
        for (int i = 0; !found && i < formats.length; i++) {
            format = formats[i];
            for (int j = 0; !found && j < sample_rates.length; j++) {
                sample_rate = sample_rates[j];
                for (int k = 0; !found && k < configs.length; k++) {
                    channel_config = configs[k];
                    Logger.debug(TAG, "Trying: " + format + "/" + channel_config + "/" + sample_rate);

                    int bufSize = AudioRecord.getMinBufferSize(sample_rate, channel_config, format);
                    Logger.debug(TAG, "Bufsize: " + bufSize);

                    // ERROR_BAD_VALUE marks this combination as unsupported and moves on to the
                    // next. ERROR means the hardware could not be queried, which ends the whole
                    // search with null.
                    if (AudioRecord.ERROR_BAD_VALUE == bufSize) {
                        continue; // Not valid, try next
                    } else if (AudioRecord.ERROR == bufSize)// couldn't get hw
                    // info
                    {
                        Logger.error(TAG, "Unable to query hardware!");
                        return null;
                    }

                    // The test recorder gets twice the reported minimum; for example, a minimum of
                    // 3584 bytes becomes 7168.
                    bufSize *= 2;
                    AudioRecord rec;
                    try {
                        // Audio source is whatever it is, rate also, but format
                        // needs to
                        // match up.
                        rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sample_rate, channel_config, format, bufSize);
                        boolean initialized = rec.getState() == AudioRecord.STATE_INITIALIZED;
                        // The recorder is released before the state is acted on, so every probe
                        // frees the microphone whether or not it worked. Only the settings leave
                        // this method, never a recorder.
                        rec.release();
                        if (initialized) {
                            found = true;
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        Logger.error(TAG, "Failed to set up recorder!");
                    }
                }
            }
        }

        if (!found) {
            Logger.error(TAG, "Sample rate, channel config or format not supported!");
            return null;
        } else {
            Logger.debug(TAG, "Using: " + format + "/" + channel_config + "/" + sample_rate);
            return new AudioConfig(sample_rate, channel_config, format);
        }
    }

    /**
     * Returns false when the microphone feature is absent, or when a NullPointerException is
     * thrown, as with a null context.
     */
    public static boolean isRecordingSupported(Context _context) {
        boolean supportRecording = false;
        try {
            PackageManager pm = _context.getPackageManager();
            Log.i(TAG, "android.hardware.microphone status: " + pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
            supportRecording = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        } catch (NullPointerException ex) {
        }
        return supportRecording;
    }

    /**
     * Holder for the chosen settings, in the form AudioRecord takes them: the rate in Hz, plus
     * AudioFormat channel and encoding constants.
     */
    public static class AudioConfig {
        public int sample_rate;
        public int channel_config;
        public int format;

        public AudioConfig(int _sample_rate, int _channel_config, int _format) {
            sample_rate = _sample_rate;
            channel_config = _channel_config;
            format = _format;
        }
    }
}
