/*
 * Stores downloaded pictures, GIFs, videos and audio on disk, and keeps decoded bitmaps in a
 * weakly held memory cache keyed by url. The constructor starts a background task that creates the
 * media folders; its onPostExecute then fills the directory fields on the main thread and trims
 * four of the folders to 100 MB, oldest files first. Until that happens the fields are null, so
 * lookups return "" or null. The save methods queue work on one background thread: they decrypt
 * the bytes when a key is given, write them through saveData, which picks the target file from the
 * SHA-1 hash of the url, and report back through a main-thread Handler. getLocalPath maps a url
 * back to a file by that same hash and remembers the answer, while loadCachedImage decodes a file
 * on the same thread and fades it into an ImageView.
 */
package com.gartabex.android.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.gartabex.android.interfaces.AudioCallBack;
import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.interfaces.VideoCallback;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.util.CryptoUtils;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.data.Emojitone;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache for pictures, audio, videos, stickers and emojitones, with an in-memory cache of decoded images.
 * 
 */
public class MultiMediaDiskCacheServiceImpl implements MultiMediaDiskCacheService, Destroyable {

    private final static String TAG = MultiMediaDiskCacheServiceImpl.class.getSimpleName();
    /**
     * Size limit applied to each directory separately by ensureMaxLength, not to all of them
     * together: 100 * 1024 * 1024 = 104,857,600 bytes, which fits in an int.
     */
    private static final int MAX_CACHE_SIZE = 100 * 1024 * 1024;  // 100 MB in bytes

    /**
     * Null until FindMultiMediaFoldersTask.onPostExecute runs, and still null if folder creation
     * threw first, so every reader checks it before use.
     */
    @Nullable
    private File pictureDirectory;
    /**
     * These constants are keys into the map that FindMultiMediaFoldersTask returns, not file
     * system paths.
     */
    private final String PICTURE_DIRECTORY = "com.android.gartabex.PICTURE_DIRECTORY";


    @Nullable
    private File videoDirectory;
    private final String VIDEO_DIRECTORY = "com.android.gartabex.VIDEO_DIRECTORY";


    @Nullable
    private File audioDirectory;
    private final String AUDIO_DIRECTORY = "com.android.gartabex.AUDIO_DIRECTORY";


    @Nullable
    private File stickerDirectory;
    private final String STICKER_DIRECTORY = "com.android.gartabex.STICKER_DIRECTORY";

    @Nullable
    private File emojitoneDirectory;
    private final String EMOJITONES_DIRECTORY = "com.android.gartabex.STICKER_DIRECTORY";


    /**
     * Maps the SHA-1 hash of a url to the absolute path that getLocalPath found for it. Entries
     * are checked for existence before they are reused, and removeLocalPath deletes the file they
     * point to.
     */
    private final HashMap<String,String> urlCaching = new HashMap<>();
    /**
     * Weak references let the garbage collector reclaim a bitmap once nothing else holds it. Every
     * access is inside synchronized(imageCache) because the executor thread writes entries while
     * other threads read them.
     */
    private final HashMap<String, WeakReference<Bitmap>> imageCache = new HashMap<>();

    private final StorageWrapper storageWrapper;
    private final Context context;
    /**
     * A single worker thread, so decode and save jobs run one at a time in the order they were
     * queued. After destroy() shuts it down, any further execute call is rejected with
     * RejectedExecutionException.
     */
    private final ExecutorService executor;

    public MultiMediaDiskCacheServiceImpl(Context context, StorageWrapper storageWrapper) {
        this.context = context;
        this.storageWrapper = storageWrapper;
        // AsyncTask.execute must be called on the main thread, so this constructor must be too.
        // The directory fields are only assigned later, in the task's onPostExecute.
        this.executor = Executors.newSingleThreadExecutor();
        // get the directory to save pictures in
        new FindMultiMediaFoldersTask().execute();
    }

    /**
     * Deletes files in ascending lastModified order until the folder's total size drops to
     * MAX_CACHE_SIZE or below. Example: at 120 MB, with the two oldest files at 15 MB and 10 MB,
     * the first deletion leaves 105 MB, which is still over the limit, so the second is deleted
     * too and the loop stops at 95 MB. A null directory or an empty listing does nothing.
     */
    private void ensureMaxLength(File imageDirectory) {
        if (imageDirectory != null) {
            File[] imageList = imageDirectory.listFiles();
            if (imageList != null && imageList.length > 0) {
                Arrays.sort(imageList, new Comparator<File>() { // sort by date, oldest first
                    public int compare(File f1, File f2)
                    {
                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    }
                });

                // The total is computed once from the listing and afterwards only lowered by the
                // sizes of successful deletions, so the folder is not listed again.
                long curSize = getFilesLength(imageList);
                int i = 0;
                while (curSize > MAX_CACHE_SIZE && i < imageList.length) {
                    if (imageList[i].exists()) {
                        long delLength = imageList[i].length();
                        // Only subtract when the delete succeeded. A file that cannot be removed
                        // keeps the total high, and the loop moves on to the next-oldest file.
                        if (imageList[i].delete()) {
                            curSize -= delLength;
                        }
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Sums File.length over the array. An entry that no longer exists contributes 0 bytes.
     */
    private long getFilesLength(File[] files) {
        long len = 0;
        int size = files.length;
        for (int i = 0; i < size; ++i) {
            len += files[i].length();
        }
        return len;
    }

    @Override
    public String getLocalPath(String url) {
        // The key is the SHA-1 hash of the url, the same value that saveData passes to
        // MediaUtil.createOutputUri. Files are therefore looked up by a name equal to that hash.
        String stipUrl = CryptoUtils.sha1Hash(url);
        // A memoized path is used only if the file still exists. A file deleted by ensureMaxLength
        // or destroy falls through to a fresh scan of the folders.
        if(urlCaching.containsKey(stipUrl) && new File(urlCaching.get(stipUrl)).exists()) {
            return urlCaching.get(stipUrl);
        }else {
            // Searches the picture, audio and video folders in that order and returns the first
            // match. The path is cached under the hash so later calls skip the folder listings.
            if (directoryContainsMediaForUrl(pictureDirectory, stipUrl)) {
                String path = getImagePath(stipUrl);
                urlCaching.put(stipUrl,path);
                return path;

            } else if (directoryContainsMediaForUrl(audioDirectory, stipUrl)) {
                String path = getAudioPath(stipUrl);
                urlCaching.put(stipUrl,path);
                return path;
            }else if(directoryContainsMediaForUrl(videoDirectory,stipUrl)){
                String path = getVideoPath(stipUrl);
                urlCaching.put(stipUrl,path);
                return path;
            }
        }
        // Reached when no folder holds the file, including before the directory fields are set.
        return "";
    }

    @Override
    public void removeLocalPath(String url){
        // Works only for urls that getLocalPath has already resolved and memoized. For any other
        // url nothing is deleted, even if a matching file exists on disk.
        String stipUrl = CryptoUtils.sha1Hash(url);

        if(!Util.isEmpty(urlCaching.get(stipUrl))) {
            if(new File(urlCaching.get(stipUrl)).exists())
                (new File(urlCaching.get(stipUrl))).delete();
            if(urlCaching.containsKey(stipUrl)){
                urlCaching.remove(stipUrl);
            }
        }

    }

    @Override
    public String getVideoPosterImagePath(String filename) {
        // Appends "-poster" to the path as given; for example "/x/Videos/ab12" becomes
        // "/x/Videos/ab12-poster". saveVideoData writes the thumbnail under this name.
        return filename.concat("-poster");
    }

    /**
     * Linear scan for an entry whose name equals the hash, ignoring case. Returns "" if the folder
     * is unset, cannot be listed, or has no match. getAudioPath and getVideoPath follow the same
     * pattern for their own folders.
     */
    private String getImagePath(String url) {
        String absolutePath = "";
        if (pictureDirectory != null){
            File[] imageList = pictureDirectory.listFiles();

            if (imageList != null) {
                for (File file : imageList){
                    if (file.getName().equalsIgnoreCase(url)){
                        absolutePath = file.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return absolutePath;
    }

    private String getAudioPath(String url) {
        String absolutePath = "";
        if (audioDirectory != null){
            File[] audioList = audioDirectory.listFiles();

            if (audioList != null) {
                for (File file : audioList){
                    if (file.getName().equalsIgnoreCase(url)){
                        absolutePath = file.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return absolutePath;
    }

    /**
     * Same lookup as getImagePath but over the video folder. Unlike the image and audio versions,
     * this one is public.
     */
    public String getVideoPath(String url){
        String absolutePath = "";
        if (videoDirectory != null){
            File[] audioList = videoDirectory.listFiles();

            if (audioList != null) {
                for (File file : audioList){
                    if (file.getName().equalsIgnoreCase(url)){
                        absolutePath = file.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return absolutePath;
    }

    /**
     * Returns true if the folder has an entry whose name equals the hash, ignoring case. A null
     * folder, or a listFiles result of null for an unreadable folder, gives false.
     */
    private boolean directoryContainsMediaForUrl(File directory, String url){
        File[] files = null;

        if (directory != null){
            files = directory.listFiles();
        }

        if (files != null) {
            for (File file : files) {
                if (file != null && file.getName().equalsIgnoreCase(url)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static File getMediaDirectory(Context context) {
        // Defaults to the shared Pictures folder when external storage is mounted.
        return getMediaDirectory(context, Environment.DIRECTORY_PICTURES);
    }

    /**
     * Chooses the public external folder of the given type when external storage is mounted,
     * creating it if needed. Otherwise it falls back to the app's internal cache dir. An exception
     * while reading the storage state is logged and treated like an unmounted card.
     */
    private static File getMediaDirectory(final Context context, String directoryPath) {
        String state = null;

        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        if (state != null) {
            Logger.debug(TAG, "State: " + state);
        } else {
            Logger.debug(TAG, "State is NULL");
        }

        File filesDir = null;
        // Only MEDIA_MOUNTED counts; any other state, such as a read-only card, selects the
        // internal cache dir.
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            File picturesDir = Environment.getExternalStoragePublicDirectory(directoryPath);
            filesDir = new File(picturesDir.getAbsolutePath());
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
        } else {
            // getCacheDir returns the app's internal cache directory. The Gartabex subfolders are
            // then built inside it instead of on external storage.
            filesDir = context.getCacheDir();
        }

        return filesDir;
    }

    @Override
    public void destroy() {
        // Each tree is removed with deleteRecursive before the executor is shut down. shutdown()
        // still lets jobs that were already queued run to completion.
        deleteRecursive(this.pictureDirectory);
        deleteRecursive(this.stickerDirectory);
        deleteRecursive(this.audioDirectory);
        deleteRecursive(this.emojitoneDirectory);
        executor.shutdown();
    }

    /**
     * Returns the bitmap still held for the url, or null if none was stored or it has been
     * reclaimed. A reclaimed entry is removed here, so stale entries are cleaned up only when they
     * are looked up.
     */
    public Bitmap getCachedImage(String url) {
        synchronized (imageCache) {
            Bitmap bitmap = null;
            WeakReference<Bitmap> bitmapRef = imageCache.get(url);
            if (bitmapRef != null) {
                bitmap = bitmapRef.get();

                if (bitmap == null) {
                    imageCache.remove(url);
                }
            }

            return bitmap;
        }
    }

    /**
     * A later call for the same url replaces the earlier reference.
     */
    public void setCachedImage(String url, Bitmap bitmap) {
        synchronized (imageCache) {
            imageCache.put(url, new WeakReference<>(bitmap));
        }
    }

    /**
     * Writes data to a file named after the hash of the url, in the folder for the given media type.
     * Must not be called on the main thread.
     *
     * @param url
     * @param data
     * @param type
     * @return the written file, or null on failure
     */
    private File saveData(String url, byte[] data, String type) {
        // On the executor thread Looper.myLooper() is null, so this check passes there. It throws
        // only when called from the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalArgumentException("Don't even think of calling this on the main thread");
        }

        FileOutputStream target = null;

        // A null array returns null without touching the disk.
        if (data != null) {
            try {
                // The target location comes from MediaUtil.createOutputUri, built from the url
                // hash and the type string ("Images", "Videos" or "Audio").
                Uri fileUri = MediaUtil.createOutputUri(CryptoUtils.sha1Hash(url), type);
                File targetFile = new File(fileUri.getPath());

                target = new FileOutputStream(targetFile);
                target.write(data);
                target.flush();
                target.close();

                return targetFile;
            } catch (IOException e) {
                Logger.error(TAG, e);
            } finally {
                // This close in finally covers the case where write or flush threw before the
                // close inside the try block ran.
                if (target != null) {
                    try {
                        target.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Posts results back to the given view and notifies any listeners on the main thread.
     * 
     * @param thumbnail
     * @param mediaImageView
     * @param mediaCallback
     */
    private void postImageOnMainThread(final Bitmap thumbnail, final Drawable placeholderDrawable,
            final WeakReference<ImageView> mediaImageView, final WeakReference<Callback> mediaCallback,
            final NotificationHandler.ImageNotificationCallback imageCallback) {

        // The Runnable runs later on the UI thread. The weak references are read only there, so a
        // view or callback collected in the meantime is simply skipped.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ImageView imageView = mediaImageView != null ? mediaImageView.get() : null;
                final Callback callback = mediaCallback != null ? mediaCallback.get() : null;

                if (thumbnail != null) {
                    if (imageView != null) {
                        Context context = imageView.getContext();

                        // Low-end devices skip the TransitionDrawable and get the bitmap set
                        // directly.
                        if (context != null && !GeneralUtil.isLowEndDevice(context)) {
                            TransitionDrawable td = new TransitionDrawable(new Drawable[] { placeholderDrawable,
                                    new BitmapDrawable(context.getResources(), thumbnail) });
                            // Cross-fades over 200 ms from the placeholder layer to the new
                            // bitmap.
                            td.startTransition(200);
                            imageView.setImageDrawable(td);
                        } else {
                            imageView.setImageBitmap(thumbnail);
                            // Visibility is set to VISIBLE only in this low-end branch; the
                            // transition branch leaves it as it was.
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess();
                    }

                    if (imageCallback != null) {
                        imageCallback.onSuccess(thumbnail);
                    }
                } else {
                    if (callback != null) {
                        callback.onError();
                    }

                    if (imageCallback != null) {
                        imageCallback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Variant with no view or Callback; only the notification callback hears the result.
     */
    public void loadCachedImage(final String url, final String filePath,
            final NotificationHandler.ImageNotificationCallback imageCallback) {
        loadCachedImage(url, filePath, null, null, imageCallback);
    }

    /**
     * When imageView is null this returns without doing anything, so callback is never invoked.
     */
    public void loadCachedImage(final String url, final String filePath, ImageView imageView, Callback callback) {
        if (imageView != null) {
            loadCachedImage(url, filePath, imageView, callback, null);
        }
    }

    /**
     * Shows a transparent placeholder first, then decodes filePath on the executor, caches the
     * bitmap under url and posts the result. Because the placeholder is posted before the job is
     * queued, it reaches the main queue ahead of the result.
     */
    private void loadCachedImage(final String url, final String filePath, final ImageView imageView,
            final Callback callback, final NotificationHandler.ImageNotificationCallback imageCallback) {
        // Fully transparent; it also serves as the first layer of the fade in
        // postImageOnMainThread.
        final Drawable placeholderDrawable = new ColorDrawable(0x00000000);

        if (imageView != null) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(placeholderDrawable);
                }
            });
        }

        // Only weak references travel into the queued job, so a pending decode does not keep the
        // view or callback alive.
        final WeakReference<ImageView> mediaImageView = new WeakReference<>(imageView);
        final WeakReference<Callback> mediaCallback = new WeakReference<>(callback);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                Bitmap decodedBitmap = null;

                try {
                    decodedBitmap = MediaUtil.decodeBitmapFromFile(context, filePath);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError while decoding is logged, and decodedBitmap stays null,
                    // which leads to the failure callbacks.
                    Logger.error(TAG, "Out of memory for bitmap: " + filePath);
                }

                if (decodedBitmap != null) {
                    // Cached under url rather than filePath, so getCachedImage must be asked with
                    // the same url.
                    setCachedImage(url, decodedBitmap);
                }

                postImageOnMainThread(decodedBitmap, placeholderDrawable, mediaImageView, mediaCallback, imageCallback);
            }
        });
    }

    /**
     * Decrypts result when key is non-empty, decodes it, caches the bitmap, notifies the view and
     * callbacks, and only then writes the decrypted bytes under "Images".
     */
    public void saveImageData(final String url, final String key, final byte[] result,
                              final Drawable placeholderDrawable, final WeakReference<ImageView> mediaImageView, final WeakReference<Callback> mediaCallback,
                              final NotificationHandler.ImageNotificationCallback imageCallback) {


        executor.execute(new Runnable() {

            @Override
            public void run() {
                Bitmap decodedBitmap = null;
                byte[] data = null;

                try {
                    // A null or empty key means result is already plain image data and is used as
                    // is.
                    if (key != null && key.length() > 0) {
                        data = CryptoUtils.decrypt(key, result);
                    } else {
                        data = result;
                    }

                    decodedBitmap = MediaUtil.decodeBitmapFromByteArray(context, data);
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "Out of memory for bitmap of encoded size: " + (result == null ? 0 : result.length));
                } catch (Exception e) {
                    // A decryption or decode exception is logged. If decryption threw, data stays
                    // null; if only decoding failed, data keeps the decrypted bytes.
                    Logger.error(TAG, e);
                }

                if (decodedBitmap != null) {
                    setCachedImage(url, decodedBitmap);
                }

                // Listeners are notified before the file is written, so a success callback cannot
                // assume the file is already on disk.
                postImageOnMainThread(decodedBitmap, placeholderDrawable, mediaImageView, mediaCallback, imageCallback);

                // The bytes are saved whenever decryption produced them, even if decoding failed.
                if (data != null) {
                    saveData(url, data, "Images");
                }
            }
        });
    }

    /**
     * Decrypts result when key is non-empty, writes it under "Images" without decoding, and then
     * reports the File or a failure to gifCallback on the main thread.
     */
    public void saveGifData(final String url, final String key, final byte[] result, final GifCallback gifCallback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                byte[] data = null;
                // A one-element array lets the posted Runnable read a value assigned later on this
                // thread; anonymous classes can only capture final locals.
                final File[] downloadedFile = new File[]{null};

                try {
                    if (key != null && key.length() > 0) {
                        data = CryptoUtils.decrypt(key, result);
                    } else {
                        data = result;
                    }
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "Out of memory for gif of encoded size: " + (result == null ? 0 : result.length));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                if (data != null) {
                    Logger.debug(TAG, "saveGifData " + url);
                    downloadedFile[0] = saveData(url, data, "Images");
                }

                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File savedGif = downloadedFile[0];

                        // A null file covers both a decryption failure and a write failure; both
                        // lead to onFailure.
                        if (gifCallback != null && savedGif != null) {
                            gifCallback.onSuccess(savedGif);
                        } else if (gifCallback != null) {
                            gifCallback.onFailure();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decrypts and saves the video under "Videos", then writes a PNG poster frame next to it,
     * scaled so its longer side is 512 px. The result is reported on the main thread.
     */
    public void saveVideoData(final String url, final String key, final byte[] result, final VideoCallback videoCallback) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                byte[] data = null;
                // Index 0 holds the saved video and index 1 the poster image; the posted Runnable
                // reads both.
                final File[] downloadedFiles = new File[]{null, null};
                String videoPath;
                String imagePath;
                try {
                    if (key != null && key.length() > 0) {
                        data = CryptoUtils.decrypt(key, result);
                    } else {
                        data = result;
                    }
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "Out of memory for gif of encoded size: " + (result == null ? 0 : result.length));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                if (data != null) {
                    Logger.debug(TAG, "saveVideoData " + url);
                    downloadedFiles[0] = saveData(url, data, "Videos");
                    videoPath = downloadedFiles[0] != null ? downloadedFiles[0].getPath() : null;
                    // The poster lives beside the video at the same path plus "-poster".
                    imagePath = videoPath != null ? getVideoPosterImagePath(videoPath) : null;
                    downloadedFiles[1] = imagePath != null ? new File(imagePath) : null;

                    // create thumbnail
                    FileOutputStream out = null;
                    try {
                        // If no thumbnail can be made, the null result or the failure throws
                        // inside this try block. The exception is caught and the poster slot is
                        // cleared, while the video result is kept.
                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

                        //resize bitmap
                        int width = bmThumbnail.getWidth();
                        int height = bmThumbnail.getHeight();
                        int maxDim = width > height ? width : height;

                        final int MAX_IMAGE_DIMENSION = 512;
                        // The scale maps the longer side to exactly 512. Example: 1920x1080 gives
                        // 512/1920 ≈ 0.2667, so the size becomes 512x288. Smaller frames are
                        // scaled up; 320x240 becomes 512x384.
                        float scale = MAX_IMAGE_DIMENSION / (float) maxDim;

                        int newWidth = (int) (width * scale);
                        int newHeight = (int) (height * scale);

                        Bitmap bmScaled = Bitmap.createScaledBitmap(bmThumbnail, newWidth, newHeight, false);
                        bmThumbnail.recycle();

                        out = new FileOutputStream(downloadedFiles[1]);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bmScaled.compress(Bitmap.CompressFormat.PNG, 100, out);

                    } catch (Exception e) {
                        Logger.error(TAG, e);
                        // Only the poster is dropped here. The video can still be reported as a
                        // success, with a null image.
                        downloadedFiles[1] = null;

                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Logger.error(TAG, e);
                        }
                    }
                }

                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File savedVideo = downloadedFiles[0];
                        File savedImage = downloadedFiles[1];

                        // Success depends only on the video file; savedImage may be null when the
                        // poster could not be made.
                        if (videoCallback != null && savedVideo != null) {
                            videoCallback.onSuccess(savedVideo, savedImage);
                        } else if (videoCallback != null) {
                            videoCallback.onFailure();
                        }
                    }
                });
            }
        });
    }


    /**
     * Same decrypt-and-save flow as saveGifData, but under "Audio". On success the callback
     * receives the original url and the file's absolute path.
     */
    public void saveAudioData(final String url, final String key, final byte[] result, final AudioCallBack audioCallBack){
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "saveAudioData");
                byte[] data = null;
                final File[] downloadedFile = new File[]{null};
                try {
                    if (key != null && key.length() > 0) {
                        data = CryptoUtils.decrypt(key, result);
                    } else {
                        data = result;
                    }
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, "Out of memory for audio of encoded size: " + (result == null ? 0 : result.length));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                Logger.debug(TAG, "decryptedResult");

                if (data != null) {
                    downloadedFile[0] = saveData(url, data, "Audio");
                }
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        File savedAudio = downloadedFile[0];
                        if (audioCallBack != null && savedAudio != null) {
                            audioCallBack.onSuccess(url,savedAudio.getAbsolutePath());
                        } else if (audioCallBack != null) {
                            audioCallBack.onFailure();
                        }
                    }
                });
            }
        });
    }

    @Override
    public File getStickerDirectory() {
        return stickerDirectory;
    }

    public File getStickerDirectory(String url) {
        // The url is appended as a child name exactly as given, without hashing. Returns null
        // while the folder is unset.
        return stickerDirectory != null ? new File(stickerDirectory.getAbsolutePath() + File.separator + url) : null;
    }

    @Override
    public void removeStickerPackDirectory() {
        // Removes only the folder's children; the folder itself stays.
        if ((stickerDirectory != null) && stickerDirectory.isDirectory() && (stickerDirectory.list() != null)) {
            for (File child : stickerDirectory.listFiles()) {
                // rename before deleting so the old name is free immediately
                File tmpFile = new File(child.getAbsolutePath() + System.currentTimeMillis());
                child.renameTo(tmpFile);
                deleteRecursive(tmpFile);
            }
        }
    }

    @Override
    public File findEmojitoneAudioFile( Emojitone emojitone) {

        if (emojitone != null && emojitoneDirectory != null){

            String path = emojitoneDirectory.getAbsolutePath() + File.separator + "Audio";
            File fileDirectory = new File(path);
            File[] audioList;

            if (fileDirectory.exists() && fileDirectory.isDirectory()){
                audioList = fileDirectory.listFiles();

                // getEmojitoneAudioCache returns this same "Audio" subfolder, so files expected
                // here are stored there.
                String fileName = CryptoUtils.sha1Hash(emojitone.getAudioUrl()) + ".wav";

                for (File file : audioList){
                    if (file.getName().equalsIgnoreCase(fileName)){
                        // we found the file
                        return file;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Deletes depth-first, because File.delete removes a directory only when it is empty. Each
     * entry is first renamed by appending the current millisecond time to its path, and the
     * renamed path is deleted. The results of rename and delete are not checked.
     */
    void deleteRecursive(@Nullable File dir) {
        if (dir != null) {
            if (dir.isDirectory() && dir.listFiles() != null) {
                for (File child : dir.listFiles()) {
                    deleteRecursive(child);
                }
            }
            File tmpFile = new File(dir.getAbsolutePath() + System.currentTimeMillis());
            dir.renameTo(tmpFile);
            tmpFile.delete();

        }
    }



    /**
     * Builds the media folders off the main thread, collects them in a map keyed by the directory
     * constants, and hands the map to onPostExecute on the main thread.
     */
    private class FindMultiMediaFoldersTask extends AsyncTask<Void, Void, HashMap<String, File>>{
        @Override
        protected HashMap<String, File> doInBackground(Void... params) {
            HashMap<String, File> results = new HashMap<>();
            try {
                // get the directory to save pictures in
                File imageDirectory = getMediaDirectory(context);
                // Base path is "<media dir>/Gartabex/", where the media dir is the public Pictures
                // folder or the app cache dir. Images, Audio, Sticker and Videos are created
                // beneath it.
                String fileDirectory = imageDirectory.getAbsolutePath() + File.separator + "Gartabex" + File.separator;
                File picturesDir;

                picturesDir = new File(fileDirectory + "Images");
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                results.put(PICTURE_DIRECTORY,picturesDir);

                File audioDirectory =  new File(fileDirectory + "Audio");
                if (!audioDirectory.exists()) {
                    audioDirectory.mkdirs();
                }
                results.put(AUDIO_DIRECTORY,audioDirectory);

                File stickerDirectory =  new File(fileDirectory + "Sticker");
                if (!stickerDirectory.exists()) {
                    stickerDirectory.mkdirs();
                }
                results.put(STICKER_DIRECTORY,stickerDirectory);

                // The Emojitones folder uses the external cache dir when one exists and otherwise
                // the internal cache dir, so it sits outside the Gartabex tree.
                File emojitoneDirectory = context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir();
                String emojifileDirectory = emojitoneDirectory.getAbsolutePath() + File.separator + "Emojitones";

                stickerDirectory = new File(emojifileDirectory);
                Logger.debug(TAG, "stickerDirectory.exists() " + stickerDirectory.exists());
                if (!stickerDirectory.exists()) {
                    stickerDirectory.mkdirs();
                }
                Logger.debug(TAG, "emojitonesDirectory " + stickerDirectory.getAbsolutePath());
                results.put(STICKER_DIRECTORY,stickerDirectory);


                File videoDirectory =  new File(fileDirectory + "Videos");
                if (!videoDirectory.exists()) {
                    videoDirectory.mkdirs();
                }
                results.put(VIDEO_DIRECTORY,videoDirectory);

            } catch (Exception e) {
                // An exception stops the folder building, so the map holds only the entries put
                // before it was thrown.
                Logger.error(TAG, e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(HashMap<String, File> stringFileHashMap) {
            super.onPostExecute(stringFileHashMap);
            pictureDirectory = stringFileHashMap.get(PICTURE_DIRECTORY);
            videoDirectory = stringFileHashMap.get(VIDEO_DIRECTORY);
            audioDirectory = stringFileHashMap.get(AUDIO_DIRECTORY);
            stickerDirectory = stringFileHashMap.get(STICKER_DIRECTORY);
            emojitoneDirectory = stringFileHashMap.get(EMOJITONES_DIRECTORY);

                // This runs on the main thread, so the listing, sorting and deletions done by
                // ensureMaxLength happen on the UI thread.
                ensureMaxLength(pictureDirectory);
                ensureMaxLength(videoDirectory);
                ensureMaxLength(audioDirectory);
                ensureMaxLength(stickerDirectory);

        }
    }


    /**
     * Creates the "Images" subfolder with mkdir, which makes one level only, and returns the File
     * even if creation failed. Returns null while the emojitone folder is unset.
     */
    public File getEmojitoneImageCache(){
        if(this.emojitoneDirectory != null){
            String imagePath = this.emojitoneDirectory.getAbsolutePath() + File.separator + "Images";
            File imageDirectory = new File(imagePath);
            if(!imageDirectory.exists()){
                imageDirectory.mkdir();
            }
            return imageDirectory;
        }

        return null;
    }
    /**
     * Same as getEmojitoneImageCache but for the "Audio" subfolder, the folder
     * findEmojitoneAudioFile searches.
     */
    public File getEmojitoneAudioCache(){
        if(this.emojitoneDirectory != null){
            String audioPath = this.emojitoneDirectory.getAbsolutePath() + File.separator + "Audio";
            File aDirectory = new File(audioPath);
            if(!aDirectory.exists()){
                aDirectory.mkdir();
            }
            return aDirectory;
        }

        return null;
    }





}
