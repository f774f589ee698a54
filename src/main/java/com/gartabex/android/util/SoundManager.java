/*
 * Plays short sounds by Android resource id through a SoundPool on the music stream, with at most
 * four sounds at once. soundPoolMap maps each resource id to its pool sample id. A sound played
 * before it was loaded is loaded first and recorded in pendingPlays, and the load-complete
 * listener then plays it with the requested loop count. Volume is read from the current music
 * stream volume at each play. close releases the pool.
 */
package com.gartabex.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.gartabex.util.Logger;

public class SoundManager {

    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    /**
     * Maps a sample id to the loop count requested while that sample was still loading; an entry
     * is removed when its load completes.
     */
    private SparseIntArray pendingPlays = new SparseIntArray();
    private AudioManager audioManager;
    private Context context;

    public SoundManager(Context context, int initSize) {

        this.context = context;
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new SparseIntArray(initSize);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                int index = pendingPlays.indexOfKey(sampleId);
                if (index >= 0) {
                    int loop = pendingPlays.valueAt(index);
                    pendingPlays.removeAt(index);
                    // Status 0 means the load succeeded; a failed load is dropped from
                    // pendingPlays without playing.
                    if (status == 0) {
                        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        pool.play(sampleId, streamVolume, streamVolume, 1, loop, 1f);
                    }
                }
            }
        });
    }

    public void load(int... resources) {

        for(int resId : resources) {
            load(resId);
        }
    }

    public void load(int resource) {

        // Resource id 0 is ignored. Loading the same resource again replaces its map entry with a
        // new sample id.
        if(resource != 0) {
            try {
                soundPoolMap.put(resource, soundPool.load(context, resource, 1));
            } catch(Exception ex) {
                Logger.error("SoundManager", ex);
            }
        }
    }

    public void play(int resource) {

        play(resource, 0);
    }

    public void loop(int resource) {

        // A loop count of -1 makes SoundPool repeat the sound until it is stopped.
        play(resource, -1);
    }

    public void play(int resource, int loop) {

        if(resource != 0) {
            // A sound that was never loaded is loaded here on its first play and plays once loaded.
            if (soundPoolMap.indexOfKey(resource) < 0) {
                load(resource);
                // The entry can be missing if load threw. The loop count is keyed by sample id
                // because that is the id the load-complete listener receives.
                if (soundPoolMap.indexOfKey(resource) >= 0) {
                    pendingPlays.put(soundPoolMap.get(resource), loop);
                }
                return;
            }

            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundPoolMap.get(resource), streamVolume, streamVolume, 1, loop, 1f);
        }
    }

    public void close() {

        soundPool.release();
    }
}
