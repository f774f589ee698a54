/*
 * Declares the HTTP layer that the services call. A generic doRequest takes any GartabexRequest
 * with the response object of the caller's type and returns that response. Separate methods upload
 * images, files and videos and load images into views. Retry count and request timeout are set on
 * it, and it is destroyed with the other services.
 */
package com.gartabex.network;

import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.Destroyable;

/** Platform HTTP layer: JSON requests, media uploads and image loading (implemented by IonNetwork). */
public interface NetworkWrapper extends Destroyable {
    void setRetryCount(int count);
    void setRequestTimeout(int timeout);
    <T extends GartabexRequest, U extends Response> U doRequest(T request, U response);
    /**
     * Uploads return an ImageUpload and may throw; the longer overloads add the SMS flag, thread,
     * recipient JID and id beside the cipher key and ticket.
     */
    ImageUpload uploadImage(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey, String ticket) throws Exception;
    ImageUpload uploadImage(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey, boolean isSMS, String thread, String toJid, String gartabexId, String ticket) throws Exception;
    ImageUpload uploadFile(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey, boolean isSMS, String thread, String toJid, String gartabexId, String ticket) throws Exception;
    ImageUpload uploadVideo(String url, String contentUri, ImageLoaderService.MultiMediaAssetType assetType, String mimeType, String cipherKey, boolean isSMS, String thread, String toJid, String gartabexId, String ticket) throws Exception;
    /**
     * Context, view and listener are typed Object, which keeps platform classes out of this
     * interface; the overloads add an animated flag and then a private key, and each takes the
     * disk cache service.
     */
    void retrieveImageMediaMessage(Object context, String rawUrl, Object imageView, String ticket, Object listener, MultiMediaDiskCacheService multiDiskCacheService);
    void retrieveImageMediaMessage(Object context, String rawUrl, Object imageView, boolean animated, String ticket, Object listener, MultiMediaDiskCacheService multiDiskCacheService);
    void retrieveImageMediaMessage(Object context, String rawUrl, Object imageView, String privateKey, boolean animated, String ticket, Object listener, MultiMediaDiskCacheService multiDiskCacheService);
    /**
     * Avatar loading takes neither a context nor the disk cache service.
     */
    void retrieveSquareAvatar(String rawUrl, Object imageView, boolean animated, String ticket, Object listener);
}
