/*
 * Declares the public, destroyable entry point for fetching and uploading media: avatars, images,
 * GIFs, video, audio, voicemail, stickers and emojitones. Results reach ImageLoaderListener
 * instances that callers attach with addListener and detach with removeListener. Most requests
 * also take an opaque cookie or receiver object, typed Object, so the contract stays independent
 * of any UI toolkit. Upload methods return an ImageUpload, and bulk sticker downloads report
 * through their own StickerBulkDownloadListener instead of the shared listeners.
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
import com.gartabex.npi.UIHandler;
import java.util.List;

public interface ImageLoaderService extends Destroyable {

    /**
     * Asset category passed to the upload methods to say what kind of media is being sent.
     */
    enum MultiMediaAssetType { Avatar, Game, Message, Stickers, StickersLol, Video, VoiceMail, WalkieTalkie }

    void addListener(ImageLoaderListener listener);

    void removeListener(ImageLoaderListener listener);

    /**
     * Avatars are requested from a list of URLs rather than a single one. The overloads below add
     * a target width and height, a cacheable flag, or square and fixed-size default flags.
     */
    void getAvatar(List<String> urls, Object cookie, Object receiver) throws IllegalArgumentException;

    void getAvatar(List<String> urls, Object cookie, Object receiver, int width, int height) throws IllegalArgumentException;

    /**
     * This is the only getAvatar overload that does not declare IllegalArgumentException.
     */
    void getAvatar(List<String> urls, Object cookie, Object receiver, boolean cacheable, int width, int height);

    void getAvatar(List<String> urls, Object cookie, Object receiver, boolean isSquareAvatar, boolean isDefaultAvatarFixedSize, int width, int height) throws IllegalArgumentException;

    /**
     * There are two getImageGifFromMessage overloads. This one reads the media from a
     * MultiMediaMessage, while the one below takes a bare URL and a drawable object.
     */
    void getImageGifFromMessage(MultiMediaMessage multimediaMsg, Object cookie) throws IllegalArgumentException;

    void getVideoFromMessage(MultiMediaMessage multimediaMsg, Object cookie) throws IllegalArgumentException;

    void getImageGifFromMessage(String imageUrl, Object imageDrawable) throws IllegalArgumentException;

    /**
     * Audio and voicemail fetches declare no IllegalArgumentException, unlike the image and video
     * fetches.
     */
    void getAudioFromMessage(MultiMediaMessage convoMessage, Object cookie);

    void getVoiceMail(VoiceMailCallLog voiceMailCallLog, Object cookie);

    /**
     * The getImage overloads differ only in an optional size, a fixed-size default flag, or a
     * cookie.
     */
    void getImage(String imageUrl, Object receiver) throws IllegalArgumentException;

    void getImage(String imageUrl, Object receiver, int width, int height) throws IllegalArgumentException;

    void getImage(String imageUrl, Object receiver, int width, int height, boolean isDefaultAvatarFixedSize) throws IllegalArgumentException;

    void getImage(String imageUrl, Object receiver, Object cookie) throws IllegalArgumentException;

    /**
     * Takes a single URL, unlike getAvatar. Results come back through onGetAvatarBitmapSuccess or
     * onGetAvatarBitmapFailed.
     */
    void getAvatarBitmap(String imageUrl, Object cookie);

    /**
     * The invokeDirect flag and the handler object let the caller steer how the result is
     * delivered. The handler parameter is typed Object, not the imported UIHandler.
     */
    void getImageBitmapFromMessage(Object receiver, Message message, Object cookie, boolean invokeDirect, Object UIHandler);

    /**
     * The notification variants take no receiver. They only produce a bitmap, keyed by a message
     * or by a URL and filename.
     */
    void getImageBitmapFromMessageForNotification(Message message, Object cookie);

    void getImageBitmapForNotification(String url, String filename, Object cookie);

    void getImageBitmapFromGameMessage(Object receiver, GameMessage gameMessage, boolean invokeDirect, Object cookie, Object UIHandler);

    void getImageBitmapFromNpConvoMessage(Object receiver, NpConvoMessage messageContent, Object cookie, boolean invokeDirect, Object uiHandler);

    /**
     * This is the fullest image upload. It optionally links the upload to a message identified by
     * messageObjectId, messageService and senderId.
     */
    ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, String toJid, boolean linkToMessage, String messageObjectId, String messageService, String senderId, Object cookie);

    /**
     * Audio and video uploads mirror the full uploadImage signature but end with a conversation id
     * and an upload callback.
     */
    ImageUpload uploadAudio(String localPath, MultiMediaAssetType assetType, String externalPostId, String toJid, boolean linkToMessage, String messageObjectId, String messageChatService, String conversationId, Object uploadCallback);

    ImageUpload uploadVideo(String localPath, MultiMediaAssetType assetType, String externalPostId, String toJid, boolean linkToMessage, String messageObjectId, String messageChatService, String conversationId, Object uploadCallback);

    /**
     * Progress and completion go to the given StickerBulkDownloadListener, not to listeners added
     * with addListener.
     */
    void downloadBulkStickers(StickersResponse.StickerEntitlement stickerEntitlement, Object cookie, StickerBulkDownloadListener listener);

    void getSticker(String url, String filename, Object receiver, Object cookie);

    void loadEmojitone(Emojitone emojitone, Object cookie);

    /**
     * Shorter uploadImage overloads drop the message-linking arguments. Their last Object
     * argument, named postId, sits where the full form takes cookie.
     */
    ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, String toJid, Object postId);

    ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, boolean linkToMessage, Object postId);

    ImageUpload uploadImage(String imagePath, MultiMediaAssetType assetType, String externalPostId, Object postId);
}
