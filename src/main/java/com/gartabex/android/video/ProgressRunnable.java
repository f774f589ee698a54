/*
 * Polls the trim view's player every 50 ms and, once playback passes endMs, requests a seek back
 * to startMs, so the preview loops inside the selected range.
 */
package com.gartabex.android.video;

import com.annimon.stream.Optional;
import com.gartabex.util.Logger;

class ProgressRunnable implements Runnable {

    final VideoTrimView trimView;

    ProgressRunnable(VideoTrimView trimView) {
        this.trimView = trimView;
    }

    @Override
    public void run() {
        Optional.ofNullable(trimView.mediaPlayer).ifPresent(player -> {
            try {
                if (trimView.mediaPlayer.getCurrentPosition() > trimView.endMs) {
                    trimView.seekToObservable.accept((int) trimView.startMs);
                }
            } catch (IllegalStateException e) {
                Logger.error("tp/VideoTrimView", "Illegal state exception, endMs: " + trimView.endMs);
                e.printStackTrace();
            }
        });
        // Reposts itself even when no player is set, so the loop ends only when the view removes
        // it from the handler.
        trimView.progressHandler.postDelayed(this, 50L);
    }
}
