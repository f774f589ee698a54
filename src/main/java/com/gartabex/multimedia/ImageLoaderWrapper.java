/*
 * Declares a lower-level media loader whose methods parallel ImageLoaderService but take an
 * explicit ImageLoaderListener or callback object with each call, rather than relying on
 * registered listeners. It extends StorageWrapper.StorageListener, so an implementation also acts
 * as a storage listener, and Destroyable. Upload methods additionally take an auth token, a key
 * and three custom user strings. Each fetch names its receiver and any placeholder explicitly, so
 * one instance can serve many requests at once.
 */
package com.gartabex.multimedia;

import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import java.util.List;

public interface ImageLoaderWrapper extends StorageWrapper.StorageListener, Destroyable {

    /**
     * The circular flag selects a round avatar, and the second overload adds allowGif. Both report
     * through the listener passed in.
     */
    void getAvatarImpl(List<String> url, Object placeholder, Object receiver, boolean circular, int width, int height, ImageLoaderListener imageLoaderListener);

    void getAvatarImpl(List<String> url, Object placeholder, Object receiver, boolean circular, boolean allowGif, int width, int height, ImageLoaderListener imageLoaderListener);

    /**
     * The getImageImpl overloads add an optional size and an isThumbnail flag. The Object-callback
     * form below takes no ImageLoaderListener.
     */
    void getImageImpl(String url, Object receiver, ImageLoaderListener imageLoaderListener) throws IllegalArgumentException;

    void getImageImpl(String url, Object receiver, int width, int height, ImageLoaderListener imageLoaderListener);

    void getImageImpl(String url, Object receiver, int width, int height, boolean isThumbnail, ImageLoaderListener imageLoaderListener);

    void getImageImpl(String url, Object receiver, Object callback) throws IllegalArgumentException;

    /**
     * Two GIF overloads, one from a MultiMediaMessage and one from a raw media URL, both reporting
     * to an Object callback.
     */
    void getImageGifFromMessageImpl(MultiMediaMessage message, Object callback);

    void getImageGifFromMessageImpl(String mediaUrl, Object callback);

    void getVideoFromMessageImpl(MultiMediaMessage message, Object callback) throws IllegalArgumentException;

    void getImageBitmapFromMessageImplForNotification(Message message, Object callback);

    void getImageBitmapForNotificationImpl(String mediaUrl, String key, Object callback);

    /**
     * Audio and video uploads share one shape. The isTranscode flag and three custom user strings
     * travel with the auth token and key, and the result returns as an ImageUpload.
     */
    ImageUpload uploadAudio(String authToken, String key, ImageLoaderService.MultiMediaAssetType type, String url, String messageType, String customUser1, String customUser2, String customUser3, boolean isTranscode, Object callbackReceiver, ImageLoaderListener imageLoaderListener);

    ImageUpload uploadVideo(String authToken, String key, ImageLoaderService.MultiMediaAssetType type, String url, String messageType, String customUser1, String customUser2, String customUser3, boolean isTranscode, Object callbackReceiver, ImageLoaderListener imageLoaderListener);

    void getAudioFromMessage(MultiMediaMessage message, Object callback);

    void getVoiceMail(VoiceMailCallLog voiceMailCallLog, Object callback);

    /**
     * Here the second argument is a progress bar object, where the service form passes a cookie.
     */
    void downloadBulkStickers(StickersResponse.StickerEntitlement entitlement, Object progressBar, StickerBulkDownloadListener listener);

    void getSticker(String url, String stickerGroup, Object placeholder, Object imageView);

    /**
     * The fromSender flag distinguishes the sending side of a game message.
     */
    void getImageBitmapFromGameMessage(Object receiver,GameMessage message,boolean fromSender ,Object imageView, Object callback);

    void getEmojitone(Emojitone emojitone, Object receiver);

    /**
     * Takes a single URL. Results go to the supplied listener's avatar-bitmap callbacks.
     */
    void getAvatarBitmapImpl(String url, Object cookie, ImageLoaderListener imageLoaderListener);

    /**
     * Basic image upload. The overload below adds isTranscode and the three custom user strings.
     */
    ImageUpload uploadImageImpl(String authToken, String key, ImageLoaderService.MultiMediaAssetType type, String url, String imageType, Object callbackReceiver, ImageLoaderListener imageLoaderListener);

    ImageUpload uploadImageImpl(String authToken, String key, ImageLoaderService.MultiMediaAssetType type, String url, String imageType, boolean isTranscode ,String customUser1, String customUser2, String customUser3, Object callbackReceiver, ImageLoaderListener imageLoaderListener);

    /**
     * The shouldRetrieveThumbnail flag chooses between the thumbnail and the full image, for plain
     * messages here and for NpConvoMessage below.
     */
    void getImageBitmapFromMessageImpl(Object receiver, Message message, Object imageView, boolean shouldRetrieveThumbnail, Object callback);

    void getImageBitmapFromNpConvoMessageImpl(Object receiver, NpConvoMessage message, Object imageView, boolean shouldRetrieveThumbnail, Object callback);
}
