/*
 * Hands runnables to the main thread through one Handler on the main looper.
 */
package com.gartabex.android;

import android.os.Handler;
import android.os.Looper;

import com.gartabex.npi.UIHandler;

/**
 * Runs listener callbacks on the main (UI) thread.
 */
public class ListenerRunnable implements UIHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void runOnUiThread(final Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; any other
        // thread queues it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public void runOnUiThread(final Runnable runnable, final long delayMillis) {
        // Always posts, even from the main thread, so the delay applies.
        handler.postDelayed(runnable, delayMillis);
    }
}
