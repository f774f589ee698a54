/*
 * Plays a voice note from the URI given in the intent extras through a MediaPlayer on the music
 * stream. If a voicemail call id is also present, it then marks that call log entry as read for
 * the logged-in user's current persona. The player outlives onHandleIntent: its completion
 * listener releases it and stops the service. Intents without the path extra are ignored.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.io.IOException;

public class PushVoiceNotesService extends IntentService {

    public static final String BUNDLE_INTENT_PATH = "com.gartabex.android.BUNDLE_INTENT_PATH";
    public static final String VOICEMAIL_CALL_ID = "com.gartabex.android.VOICEMAIL_CALL_ID";
    private String TAG = PushVoiceNotesService.class.getSimpleName();


    public PushVoiceNotesService() {
        super("PushVoiceNotesService");
        Logger.debug(TAG, " PushVoiceNotesService ");
    }

    /**
     * The name argument is not used; the worker thread is always named PushVoiceNotesService.
     */
    public PushVoiceNotesService(String name) {
        super("PushVoiceNotesService");
        Logger.debug(TAG, " PushVoiceNotesService ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.debug(TAG, " onHandleIntent ");

        if (intent.hasExtra(BUNDLE_INTENT_PATH)) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // At zero music-stream volume playback would be silent, so the user is warned with a
            // toast, but playback still goes ahead.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                Toast.makeText(this, getResources().getString(R.string.voice_notes_low_volume), Toast.LENGTH_SHORT).show();
            }

            String voiceNoteUri = intent.getStringExtra(BUNDLE_INTENT_PATH);

            Logger.debug(TAG, " onHandleIntent " + voiceNoteUri);

            MediaPlayer player = new MediaPlayer();
            try {
                // The order matters: the data source and stream type must be set before prepare,
                // and prepare must finish before start; prepare blocks until the media is ready.
                player.setDataSource(getApplicationContext(), Uri.parse(voiceNoteUri));
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        stopSelf();
                    }
                });
                player.setLooping(false);
                player.start();
            } catch (IOException e) {
                Logger.error(TAG + " voiceNoteUri " + voiceNoteUri, e);
                player.release();
            }

            // The application is cast without a check, so this service requires the app to run as
            // GartaBexApplication.
            GartaBexApplication npApplication = (GartaBexApplication) getApplication();
            GartaBexAPI npAPI = npApplication.getGartaBexAPI();
            if (intent.getExtras().containsKey(VOICEMAIL_CALL_ID)) {
                Logger.debug(TAG, "VOICEMAIL_CALL_ID");
                String callId = intent.getExtras().getString(VOICEMAIL_CALL_ID);
                // A present but empty call id marks nothing as read.
                if (!TextUtils.isEmpty(callId)) {
                    Logger.debug(TAG, "VOICEMAIL_CALL_ID not empty");
                    npAPI.getCallingService().markCallLogAsReadFromService(callId, npAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
                }
            }

        }

    }
}
