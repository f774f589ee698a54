/*
 * Passes a List success result to the typed onSuccess. Any other result is ignored.
 */
package com.gartabex.android.handler;

import com.gartabex.data.Emojitone;

import java.util.List;

/**
 * Main-thread callbacks of an emojitones fetch.
 */
public abstract class EmojitonesResponseHandler extends UiResponseHandler {

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccess(final Object result) {
        // Only the List type is checked, not its elements, hence the unchecked cast.
        if (result instanceof List) {
            onSuccess((List<Emojitone>) result);
        }
    }

    public void onSuccess(final List<Emojitone> emojitones) {
    }
}
