/*
 * Declares a destroyable service that returns the current emojitone list and lets response
 * handlers register and unregister for emojitone results.
 */
package com.gartabex.multimedia;

import com.gartabex.data.Emojitone;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.Destroyable;
import java.util.List;

public interface EmojitoneService extends Destroyable {

    void registerEmojitonesListener(BaseResponseHandler listener);

    void unregisterEmojitonesListener(BaseResponseHandler listener);

    List<Emojitone> fetchEmojitones();
}
