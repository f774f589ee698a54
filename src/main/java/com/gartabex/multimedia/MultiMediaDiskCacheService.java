/*
 * Declares the disk cache for downloaded media: local paths for URLs, video poster images, the
 * sticker directory and emojitone audio files.
 */
package com.gartabex.multimedia;

import com.gartabex.data.Emojitone;
import com.gartabex.npi.Destroyable;
import java.io.File;

public interface MultiMediaDiskCacheService extends Destroyable {

    String getLocalPath(String url);

    void removeLocalPath(String url);

    String getVideoPosterImagePath(String filename);

    File getStickerDirectory();

    void removeStickerPackDirectory();

    File findEmojitoneAudioFile(Emojitone emojitone);
}
