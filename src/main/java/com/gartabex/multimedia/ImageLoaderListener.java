/*
 * Callback contract for media work. Each kind of request (avatar, avatar bitmap, image, message
 * image, message bitmap, message GIF and upload) has a success method and a failure method, and
 * every failure method carries an int error code.
 */
package com.gartabex.multimedia;

import com.gartabex.data.MessageContent;
import com.gartabex.data.impl.ImageUpload;

public interface ImageLoaderListener {

    /**
     * Cookie-based callbacks hand back the caller's cookie object, which is how a listener tells
     * concurrent requests apart.
     */
    void onGetAvatarSuccess(Object cookie);

    void onGetAvatarFailed(int errorCode, Object cookie);

    void onGetAvatarBitmapSuccess(Object bitmap, Object cookie);

    void onGetAvatarBitmapFailed(int errorCode, Object cookie);

    void onGetImageSuccess(Object cookie);

    void onGetImageFailed(int errorCode, Object cookie);

    /**
     * Message-based callbacks identify the request by its MessageContent rather than by a cookie.
     */
    void onGetImageFromMessageSuccess(MessageContent content);

    void onGetImageFromMessageFailed(int errorCode, MessageContent content);

    /**
     * Bitmaps arrive as plain Object, so the interface names no platform bitmap type.
     */
    void onGetImageBitmapFromMessageSuccess(Object bitmap, MessageContent content);

    void onGetImageBitmapFromMessageFailed(int errorCode, MessageContent content);

    void onGetGifFromMessageSuccess(MessageContent content);

    void onGetGifFromMessageFailed(int errorCode, MessageContent content);

    void onUploadImageSuccess(ImageUpload imageUpload, Object cookie);

    void onUploadImageFailed(int errorCode, Object cookie);
}
