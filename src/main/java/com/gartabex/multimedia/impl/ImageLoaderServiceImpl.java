/*
 * Routes media requests (avatars, images, GIFs, video, audio, voicemail, stickers, emojitones and
 * uploads) straight to an ImageLoaderWrapper, and relays the wrapper's callbacks to registered
 * listeners on the UI thread. Each request method checks that the wrapper is still set, so after
 * destroy() clears it every request does nothing and the upload methods return null. Only some
 * wrapper calls receive the inner ImageLoaderListenerImpl. That object copies each callback to
 * every listener added through addListener by posting a Runnable to the UIHandler. The listener
 * list is guarded by its own monitor, while uploads lock on the service instance itself.
 */
package com.gartabex.multimedia.impl;

import com.gartabex.data.Emojitone;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MessageContent;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.VoiceMailCallLog;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.network.StickerBulkDownloadListener;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * @see ImageLoaderService
 */
public class ImageLoaderServiceImpl implements ImageLoaderService, Destroyable {

    /**
     * Registered listeners in the order they were added, each present at most once by equals.
     * Every read and write takes this list's monitor, which is a different lock from the one the
     * upload methods use.
     */
    private final List<ImageLoaderListener> listeners = new ArrayList<>();
    /**
     * Set by the constructor and cleared by destroy(). Every request method tests it for null
     * before use, which is what turns them into no-ops after destruction.
     */
    private ImageLoaderWrapper imageLoaderWrapper;
    /**
     * The single callback object handed to the wrapper for avatar, listener-based image,
     * avatar-bitmap and upload requests. It is the bridge from wrapper results to the entries in
     * listeners.
     */
    private ImageLoaderListener imageLoaderListener;
    /**
     * Asked for the media server URL on every upload; the URL itself is never stored in this
     * class.
     */
    private UrlHelper urlHelper;

    /**
     * @param imageLoader the image loader wrapper
     * @param uiHandler the UI handler
     * @param urlHelper provides the media server URL for uploads
     */
    public ImageLoaderServiceImpl(final ImageLoaderWrapper imageLoader, final UIHandler uiHandler, final UrlHelper urlHelper) {
        this.imageLoaderWrapper = imageLoader;
        // The UIHandler is kept only by the inner listener; the service never posts to it
        // directly.
        this.imageLoaderListener = new ImageLoaderListenerImpl(uiHandler);
        this.urlHelper = urlHelper;
    }

    @Override
    public void addListener(final ImageLoaderListener listener) {

        // The check and the add happen under one lock, so two threads adding the same listener
        // cannot both pass the contains test. For example, adding listener A twice leaves the list
        // as [A].
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(final ImageLoaderListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added leaves the list unchanged. A callback
            // already posted to the UI thread before removal still reaches the removed listener,
            // because its Runnable holds its own reference.
            listeners.remove(listener);
        }
    }

    @Override
    public void getAvatar(final List<String> urls, final Object cookie, final Object receiver) throws IllegalArgumentException {
        // Width and height of -1 are passed through unchanged to the next overload; this class
        // gives them no meaning of its own.
        getAvatar(urls, cookie, receiver, -1, -1);
    }

    @Override
    public void getAvatar(final List<String> urls, final Object cookie, final Object receiver, final int width, final int height) throws IllegalArgumentException {
        // Defaults cacheable to true, so getAvatar(urls, cookie, receiver) ends as
        // getAvatarImpl(urls, cookie, receiver, true, -1, -1, imageLoaderListener).
        getAvatar(urls, cookie, receiver, true, width, height);
    }

    @Override
    public void getAvatar(List<String> urls, Object cookie, Object receiver, boolean cacheable, int width, int height) {
        // Null after destroy(); the request is then dropped silently, with no callback to anyone.
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getAvatarImpl(urls, cookie, receiver, cacheable, width, height, imageLoaderListener);
        }
    }

    /**
     * Forwards the square and fixed-size default flags instead of a cacheable flag; results still
     * go through imageLoaderListener.
     */
    @Override
    public void getAvatar(final List<String> urls, final Object cookie, final Object receiver, final boolean isSquareAvatar, final boolean isDefaultAvatarFixedSize, final int width, final int height) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getAvatarImpl(urls, cookie, receiver, isSquareAvatar, isDefaultAvatarFixedSize, width, height, imageLoaderListener);
        }
    }

    @Override
    public void getImageGifFromMessage(MultiMediaMessage multimediaMsg, Object cookie) throws IllegalArgumentException {
        // The GIF, video, audio and voicemail requests here and below pass no listener from this
        // class, so their results do not pass through ImageLoaderListenerImpl; the cookie is the
        // only context handed to the wrapper.
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageGifFromMessageImpl(multimediaMsg, cookie);
        }
    }

    @Override
    public void getVideoFromMessage(MultiMediaMessage multimediaMsg, Object cookie) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getVideoFromMessageImpl(multimediaMsg, cookie);
        }
    }

    /**
     * Takes a URL and a target object instead of a message, and forwards the second argument as
     * is.
     */
    @Override
    public void getImageGifFromMessage(String imageUrl, Object imageDrawable) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageGifFromMessageImpl(imageUrl, imageDrawable);
        }
    }

    @Override
    public void getAudioFromMessage(MultiMediaMessage convoMessage, Object cookie) {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getAudioFromMessage(convoMessage, cookie);
        }
    }

    @Override
    public void getVoiceMail(VoiceMailCallLog voiceMailCallLog, Object cookie) {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getVoiceMail(voiceMailCallLog, cookie);
        }
    }

    @Override
    public void getImage(final String imageUrl, final Object receiver) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageImpl(imageUrl, receiver, imageLoaderListener);
        }
    }

    @Override
    public void getImage(final String imageUrl, final Object receiver, final int width, final int height) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageImpl(imageUrl, receiver, width, height, imageLoaderListener);
        }
    }

    @Override
    public void getImage(String imageUrl, Object receiver, int width, int height, boolean isDefaultAvatarFixedSize) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageImpl(imageUrl, receiver, width, height, isDefaultAvatarFixedSize, imageLoaderListener);
        }
    }

    /**
     * Unlike the other getImage overloads, this one hands the wrapper a cookie instead of
     * imageLoaderListener, so its outcome is not relayed to registered listeners.
     */
    @Override
    public void getImage(String imageUrl, Object receiver, Object cookie) throws IllegalArgumentException {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageImpl(imageUrl, receiver, cookie);
        }
    }

    @Override
    public void getAvatarBitmap(final String imageUrl, final Object cookie) {
        if (imageLoaderWrapper != null) {
            // Passes the inner listener, so any callback the wrapper makes on it for this request
            // is fanned out to registered listeners on the UI thread.
            imageLoaderWrapper.getAvatarBitmapImpl(imageUrl, cookie, imageLoaderListener);
        }
    }

    /**
     * The caller's UIHandler object is forwarded untouched and is separate from the UIHandler
     * given to the constructor; invokeDirect is interpreted only by the wrapper.
     */
    @Override
    public void getImageBitmapFromMessage(Object receiver, Message message, Object cookie, boolean invokeDirect, Object UIHandler) {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageBitmapFromMessageImpl(receiver, message, cookie, invokeDirect, UIHandler);
        }
    }

    @Override
    public void getImageBitmapFromMessageForNotification (Message message, Object cookie) {
        // The two notification requests and the game and NpConvo bitmap requests that follow also
        // take no listener from this class; only the cookie identifies the request.
        if(imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageBitmapFromMessageImplForNotification(message, cookie);
        }
    }

    @Override
    public void getImageBitmapForNotification (String url, String filename, Object cookie) {
        if(imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageBitmapForNotificationImpl(url, filename, cookie);
        }
    }

    @Override
    public void getImageBitmapFromGameMessage(Object receiver, GameMessage gameMessage, boolean invokeDirect, Object cookie, Object UIHandler) {

        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageBitmapFromGameMessage(receiver, gameMessage, invokeDirect, cookie, UIHandler);
        }

    }

    @Override
    public void getImageBitmapFromNpConvoMessage(Object receiver, NpConvoMessage messageContent, Object cookie,
                                                 boolean invokeDirect, Object uiHandler)
    {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getImageBitmapFromNpConvoMessageImpl(receiver, messageContent, cookie, invokeDirect, uiHandler);
        }
    }

    /**
     * Full upload entry point to which the three shorter uploadImage overloads delegate. The media
     * server URL is fetched at call time, and the cookie is passed to the wrapper alongside
     * imageLoaderListener.
     */
    @Override
    public ImageUpload uploadImage(final String imagePath, final MultiMediaAssetType assetType, final String externalPostId,
                                   final String toJid, final boolean linkToMessage, String messageObjectId, String messageService, String senderId, final Object cookie) {
        if (imageLoaderWrapper != null) {
            // Locking on this serializes every upload, audio and video included: a second upload
            // waits until the wrapper call for the first returns, and getMediaServerURL is read
            // inside the same lock. The listeners list uses a separate monitor, so registering
            // listeners never waits on an upload.
            synchronized (this) {
                return imageLoaderWrapper.uploadImageImpl(urlHelper.getMediaServerURL(), imagePath, assetType, externalPostId, toJid, linkToMessage, messageObjectId, messageService, senderId, cookie, imageLoaderListener);
            }
        }
        // Returned only when the service was destroyed before the call, so callers must handle a
        // null ImageUpload.
        return null;
    }

    /**
     * Uses the same locking and URL lookup as uploadImage; uploadCallback is forwarded just before
     * imageLoaderListener.
     */
    @Override
    public ImageUpload uploadAudio(final String localPath, final MultiMediaAssetType assetType, final String externalPostId, final String toJid, boolean linkToMessage, String messageObjectId, String messageChatService, String conversationId, final Object uploadCallback) {
        if(imageLoaderWrapper != null) {
            synchronized (this) {
                return imageLoaderWrapper.uploadAudio(urlHelper.getMediaServerURL(), localPath, assetType, externalPostId, toJid, messageObjectId, messageChatService, conversationId, true, uploadCallback, imageLoaderListener);
            }
        }
        // As in uploadImage, null here means the service has been destroyed.
        return null;
    }

    /**
     * Mirrors uploadAudio argument for argument, but calls the wrapper's video upload.
     */
    @Override
    public ImageUpload uploadVideo(final String localPath, final MultiMediaAssetType assetType, final String externalPostId, final String toJid, boolean linkToMessage, String messageObjectId, String messageChatService, String conversationId, final Object uploadCallback) {
        if(imageLoaderWrapper != null) {
            synchronized (this) {
                return imageLoaderWrapper.uploadVideo(urlHelper.getMediaServerURL(), localPath, assetType, externalPostId, toJid, messageObjectId, messageChatService, conversationId, true, uploadCallback, imageLoaderListener);
            }
        }
        return null;
    }

    @Override
    public void downloadBulkStickers(StickersResponse.StickerEntitlement stickerEntitlement, Object cookie, StickerBulkDownloadListener listener) {
        // The caller's StickerBulkDownloadListener is handed to the wrapper in place of
        // imageLoaderListener.
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.downloadBulkStickers(stickerEntitlement, cookie, listener);
        }
    }

    @Override
    public void getSticker(String url, String filename, Object receiver, Object cookie) {
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getSticker(url, filename, receiver, cookie);
        }
    }

    @Override
    public void loadEmojitone(Emojitone emojitone, Object cookie) {
        // Delegates to the wrapper's getEmojitone with only the cookie; no listener is passed.
        if (imageLoaderWrapper != null) {
            imageLoaderWrapper.getEmojitone(emojitone, cookie);
        }
    }

    /**
     * Shorthand for an upload with a recipient but no message link: linkToMessage is false and the
     * message object id, service and sender id are empty. For example, uploadImage(p, t, e, "jid",
     * id) calls the full form with (p, t, e, "jid", false, "", "", "", id).
     */
    @Override
    public ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, String toJid, Object postId) {
        return uploadImage(imagePath, assetType, externalPostId, toJid, false, "", "", "", postId);
    }

    /**
     * Sets toJid to an empty string, keeps the caller's linkToMessage, and leaves the three
     * message fields empty.
     */
    @Override
    public ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, boolean linkToMessage, Object postId) {
        return uploadImage(imagePath, assetType, externalPostId, "", linkToMessage, "", "", "", postId);
    }

    /**
     * Has neither recipient nor message link: toJid is empty and linkToMessage is false.
     */
    @Override
    public ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, Object postId) {
        return uploadImage(imagePath, assetType, externalPostId, "", false, "", "", "", postId);
    }

    /**
     * Order matters here. Clearing the wrapper first stops new requests. Clearing listeners means
     * any call still made on the inner listener walks an empty list. Finally the service's own
     * reference to that listener is dropped. Runnables already posted to the UI thread still run.
     */
    @Override
    public void destroy() {
        imageLoaderWrapper = null;
        synchronized (listeners) {
            listeners.clear();
        }
        imageLoaderListener = null;
    }

    /**
     * class for listener implementation
     */
    private class ImageLoaderListenerImpl implements ImageLoaderListener {

        /**
         * The inner adapter passed to the wrapper. Each callback copies itself to every registered
         * listener on the UI thread through this handler. It reads the outer listeners list
         * directly, so it sees the current registrations at the moment each callback fires.
         */
        private UIHandler uiHandler;

        public ImageLoaderListenerImpl(final UIHandler uiHandler) {
            this.uiHandler = uiHandler;
        }

        @Override
        public void onGetAvatarSuccess(final Object receiver) {
            // The lock keeps the list from changing while it is walked, and it is held while the
            // Runnables are handed to uiHandler.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    // Creates one Runnable per listener, so with three listeners one wrapper
                    // callback becomes three UI-thread tasks; each task captures its own listener
                    // and the final receiver.
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetAvatarSuccess(receiver);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetAvatarFailed(final int responseMessage, final Object receiver) {
            // Failure callbacks pass the int responseMessage through unchanged; this class never
            // inspects it.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetAvatarFailed(responseMessage, receiver);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetAvatarBitmapSuccess(final Object bitmap, final Object cookie) {
            // Both arguments are forwarded as opaque objects; nothing here inspects or copies
            // them.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetAvatarBitmapSuccess(bitmap, cookie);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetAvatarBitmapFailed(final int responseMessage, final Object cookie) {
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetAvatarBitmapFailed(responseMessage, cookie);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageSuccess(final Object receiver) {
            // Uses the same fan-out pattern as onGetAvatarSuccess, for listener-based image
            // requests.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageSuccess(receiver);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageFailed(final int responseMessage, final Object receiver) {
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageFailed(responseMessage, receiver);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageBitmapFromMessageSuccess(final Object bitmap, final MessageContent messageContent) {
            // The message-based callbacks forward the MessageContent unchanged alongside the
            // bitmap or response code.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageBitmapFromMessageSuccess(bitmap, messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageBitmapFromMessageFailed(final int responseMessage, final MessageContent messageContent) {
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageBitmapFromMessageFailed(responseMessage, messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageFromMessageSuccess(final MessageContent messageContent) {
            // Forwards only the MessageContent on success; no image object is passed here.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageFromMessageSuccess(messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetImageFromMessageFailed(final int responseMessage, final MessageContent messageContent) {
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetImageFromMessageFailed(responseMessage, messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetGifFromMessageSuccess(final MessageContent messageContent) {
            // GIF results follow the same per-listener posting as image-from-message results.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetGifFromMessageSuccess(messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onGetGifFromMessageFailed(final int responseMessage, final MessageContent messageContent) {
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onGetGifFromMessageFailed(responseMessage, messageContent);
                        }
                    });
                }
            }
        }

        @Override
        public void onUploadImageSuccess(final ImageUpload imageUpload, final Object postId) {
            // The postId is forwarded unchanged to every listener, so each listener receives the
            // results of all uploads made through this service, not only its own.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onUploadImageSuccess(imageUpload, postId);
                        }
                    });
                }
            }
        }

        @Override
        public void onUploadImageFailed(final int responseMessage, final Object postId) {
            // Failed uploads also reach every listener, with the responseMessage code and postId
            // unchanged.
            synchronized (listeners) {
                for (final ImageLoaderListener listener : ImageLoaderServiceImpl.this.listeners) {
                    uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onUploadImageFailed(responseMessage, postId);
                        }
                    });
                }
            }
        }
    }

}
