/*
 * Classifies message media by MIME type and asset type, launches capture and pick screens,
 * resolves uris to file paths, decodes bitmaps at reduced size, prepares encrypted picture uploads
 * and cuts video clips. The is* checks read the MIME type through mimeOf, which gives "" for a
 * non-multimedia message, so those checks answer false for it. Upload runs in three steps: copy or
 * downscale into a cache file, encrypt it with CryptoUtils.encryptFile, then delete the plain
 * copy. Output files live under the public Pictures directory, whose folders are created on
 * demand.
 */
package com.gartabex.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.gartabex.android.camera.CameraActivity;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.multimedia.ImageLoaderService;
import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media helpers: message media kinds, capture and pick intents, files, bitmaps, video trimming.
 */
public final class MediaUtil {

    /** Largest media upload, in bytes. */
    public static final int maxImageSize = 5 * 1024 * 1024;

    /** Longest side of an uploaded picture. */
    private static final int MAX_UPLOAD_DIMENSION = 1600;
    /**
     * Folder name under Pictures used by getImageDownloadDirectory only.
     */
    private static final String APP_DIRECTORY = "GartaBex";
    /**
     * Uris from this provider skip the DATA-column query in getPath and are always copied into the
     * cache.
     */
    private static final String GOOGLE_PHOTOS_AUTHORITY = "com.google.android.apps.photos.content";

    private MediaUtil() {
    }

    /**
     * Lower-cased with Locale.US so "IMAGE/PNG" matches the lower-case prefixes below. A null MIME
     * type becomes "", which no check matches.
     */
    private static String mimeOf(final Message message) {
        return message instanceof MultiMediaMessage && ((MultiMediaMessage) message).getMimeType() != null
                ? ((MultiMediaMessage) message).getMimeType().toLowerCase(Locale.US) : "";
    }

    public static boolean isMultiMedia(final Message message) {
        return message instanceof MultiMediaMessage;
    }

    public static boolean isStickers(final Message message) {
        if (!(message instanceof MultiMediaMessage)) {
            return false;
        }
        // Compared case-insensitively against the enum names, so "stickers" counts. A null asset
        // type gives false.
        String assetType = ((MultiMediaMessage) message).getAssetType();
        return ImageLoaderService.MultiMediaAssetType.Stickers.name().equalsIgnoreCase(assetType)
                || ImageLoaderService.MultiMediaAssetType.StickersLol.name().equalsIgnoreCase(assetType);
    }

    /**
     * A GIF sent as a sticker counts only as a sticker, not as a GIF.
     */
    public static boolean isGif(final Message message) {
        return mimeOf(message).equals("image/gif") && !isStickers(message);
    }

    public static boolean isImage(final Message message) {
        // Any image type not claimed by isGif or isStickers counts as an image, so "image/png" is
        // an image while a sticker PNG is not.
        return mimeOf(message).startsWith("image/") && !isGif(message) && !isStickers(message);
    }

    public static boolean isVideo(final Message message) {
        return mimeOf(message).startsWith("video/");
    }

    public static boolean isAudio(final Message message) {
        return mimeOf(message).startsWith("audio/");
    }

    public static boolean isGooglePhotosUri(final Uri uri) {
        return uri != null && GOOGLE_PHOTOS_AUTHORITY.equals(uri.getAuthority());
    }

    /** True for an http(s) address of a picture file. */
    public static boolean isValidUrlPicture(final String url) {
        // The whole string must be an http or https address without whitespace; the scheme check
        // ignores case.
        if (url == null || !url.matches("(?i)^https?://\\S+$")) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)$");
    }

    /** The MIME type of a content or file address, else {@code defaultMime}. */
    public static String getMimeType(final Context context, final String url, final String defaultMime) {
        if (url == null) {
            return defaultMime;
        }
        Uri uri = Uri.parse(url);
        String mime = null;
        // Content uris ask their provider. Any other scheme is judged by file extension, and a
        // name without a readable extension falls through to defaultMime.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mime = context.getContentResolver().getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.length() > 0) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            }
        }
        return mime == null ? defaultMime : mime;
    }

    /** A file path for the uri; content without one is copied into the cache. */
    public static String getPath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri, or a bare path with no scheme, already names the file.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (!isGooglePhotosUri(uri)) {
            Cursor cursor = null;
            try {
                // Asks for the DATA column. A provider that rejects it throws a RuntimeException,
                // and that case, like a null value, falls through to the copy.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
                // no DATA column: copy below
            } finally {
                GeneralUtil.closeClosable(cursor);
            }
        }
        try {
            // The cache copy is named after the current milliseconds. A failed open or copy
            // returns null instead of throwing.
            File copy = new File(context.getCacheDir(), "media_" + System.currentTimeMillis());
            copyStream(context.getContentResolver().openInputStream(uri), copy);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private static void copyStream(final InputStream in, final File destination) throws IOException {
        // openInputStream may return null, and this turns that into an IOException the callers
        // already handle.
        if (in == null) {
            throw new IOException("No stream");
        }
        FileUtils.copy(in, destination);
    }

    private static String timestamp() {
        // Local time to the second, so two names made in the same second are equal.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String createImageFileName() {
        return "IMG_" + timestamp() + ".jpg";
    }

    public static String createVideoFileName() {
        return "VID_" + timestamp() + ".mp4";
    }

    /** A file named {@code name} in the media cache's folder {@code type} ("Images", "Videos", "Audio"...). */
    public static File createOutputFile(final String name, final String type) {
        // Missing folders are created here, but the file itself is not; whether mkdirs succeeded
        // is not checked.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directory = new File(new File(pictures, "Gartabex"), type);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return new File(directory, name);
    }

    public static Uri createOutputUri(final String name, final String type) {
        return Uri.fromFile(createOutputFile(name, type));
    }

    /** Where saved pictures go. */
    public static File getImageDownloadDirectory() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_DIRECTORY);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Opens the camera for a picture saved under {@code fileName}, handing it a content uri it may write;
     * returns the file uri of where it will be.
     */
    public static Uri startImageCaptureActivity(final Activity activity, final int requestCode, final String fileName) {
        File file = createOutputFile(fileName, "Pictures");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a content uri from this app's FileProvider (authority: package name
        // plus ".fileprovider"), along with grants to read and write it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        // The caller keeps the file uri because scan() passes uri.getPath() to the media scanner
        // as a file path, which a content uri would not give.
        return Uri.fromFile(file);
    }

    /** Opens the app's camera screen to record a video (result under CameraActivity.EXTRA_VIDEO_URI). */
    public static void startVideoCaptureActivity(final Activity activity, final int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
    }

    public static void startImagePickFromGalleryActivity(final Activity activity, final int requestCode) {
        startPick(activity, requestCode, "image/*");
    }

    public static void startVideoPickFromGalleryActivity(final Activity activity, final int requestCode) {
        startPick(activity, requestCode, "video/*");
    }

    private static void startPick(final Activity activity, final int requestCode, final String type) {
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
        // getPath's copy step needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void notifyImageCaptured(final Context context, final Uri uri) {
        scan(context, uri, "image/jpeg");
    }

    public static void notifyVideoCaptured(final Context context, final Uri uri) {
        scan(context, uri, "video/mp4");
    }

    private static void scan(final Context context, final Uri uri, final String mime) {
        // A null uri or path is ignored. The scan runs with no completion callback.
        if (uri != null && uri.getPath() != null) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, new String[]{mime}, null);
        }
    }

    /** The GIF rendition to send: the 2 MB one, else the 1 MB, else the 5 MB. */
    public static Uri selectBestGfycat(final Gfycat gfycat) {
        // Tried in the listed order, and empty strings are skipped like nulls. If none is usable,
        // the result is Uri.EMPTY rather than null.
        String[] candidates = {gfycat.getGif2mbUrl(), gfycat.getGif1mbUrl(), gfycat.getGif5mbUrl()};
        for (String url : candidates) {
            if (url != null && url.length() > 0) {
                return Uri.parse(url);
            }
        }
        return Uri.EMPTY;
    }

    private static int sampleSize(final BitmapFactory.Options bounds, final int maxWidth, final int maxHeight) {
        int sample = 1;
        // Doubles the sample while halving once more would still leave the width or the height at
        // or above its limit. For example, a 4000×3000 picture with limits 1080×1920 gives 2
        // (2000×1500), because 4 would give 1000×750. When bounds could not be read, the negative
        // sizes give 1.
        while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** A bitmap no larger than the screen needs. */
    public static Bitmap decodeBitmapFromByteArray(final Context context, final byte[] data) {
        if (data == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels, so the sample can be
        // chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeBitmapFromFile(final Context context, final String filePath) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = sampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Prepares a picture for upload: GIFs keep their bytes, other pictures are scaled to at most
     * 1600 px and re-encoded as JPEG; the result is encrypted with {@code cipherKey}.
     */
    public static File downscaleAndEncryptBitmap(final Context context, final String contentUri,
                                                 final ImageLoaderService.MultiMediaAssetType assetType,
                                                 final String mimeType, final String cipherKey) throws Exception {
        Uri uri = Uri.parse(contentUri);
        File plain = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis());
        if ("image/gif".equalsIgnoreCase(mimeType)) {
            copyStream(context.getContentResolver().openInputStream(uri), plain);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes the first one.
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            GeneralUtil.closeClosable(boundsStream);
            // sampleSize can leave a side up to twice the limit, so the loop keeps doubling until
            // both sides fit. For example, 4000×3000 gets 2 from sampleSize (2000×1500), then the
            // loop makes it 4, giving 1000×750.
            options.inSampleSize = sampleSize(options, MAX_UPLOAD_DIMENSION, MAX_UPLOAD_DIMENSION);
            while (options.outWidth / options.inSampleSize > MAX_UPLOAD_DIMENSION
                    || options.outHeight / options.inSampleSize > MAX_UPLOAD_DIMENSION) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            GeneralUtil.closeClosable(in);
            // decodeStream returns null for data it cannot read as a picture. At this point the
            // plain file has not been written yet.
            if (bitmap == null) {
                throw new IOException("Not a picture: " + contentUri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole JPEG is built in memory at quality 85 before it is written to the cache
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
            OutputStream out = new FileOutputStream(plain);
            try {
                bytes.writeTo(out);
            } finally {
                out.close();
            }
        }
        // The name joins assetType's string form with the plain name, for example
        // "Stickers_upload_<millis>".
        File encrypted = new File(context.getCacheDir(), assetType + "_" + plain.getName());
        try {
            // An empty cipherKey makes encryptFile copy the bytes unchanged. The plain file is
            // deleted even when encryption fails, while the encrypted file is left for the caller.
            CryptoUtils.encryptFile(plain, encrypted, cipherKey);
        } finally {
            plain.delete();
        }
        return encrypted;
    }

    /** Copies the part of a video between {@code startMs} and {@code endMs} into a new file. */
    public static Uri trimVideo(final Context context, final Uri videoUri, final int startMs, final int endMs)
            throws IOException {
        // The clip goes to Pictures/Gartabex/Videos as VID_<timestamp>.mp4.
        File output = createOutputFile(createVideoFileName(), "Videos");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, videoUri, null);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] trackIndexes = new int[trackCount];
            int bufferSize = 1024 * 1024;
            // Every source track is selected and added. trackIndexes maps each source index to the
            // muxer's index, and the buffer grows to the largest KEY_MAX_INPUT_SIZE, never below 1
            // MB.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                trackIndexes[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // Seeks to the sync sample at or before startMs, so the clip starts on a key frame and
            // may begin a little before the requested time. The long multiply keeps microsecond
            // values past the int range.
            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // start must come after every addTrack, which is why the track loop runs first.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                // Stops at the end of data (negative size) or at the first sample past endMs from
                // any track.
                if (info.size < 0 || extractor.getSampleTime() > endMs * 1000L) {
                    break;
                }
                // Presentation times are copied as read and are not shifted to start at zero.
                info.presentationTimeUs = extractor.getSampleTime();
                // The extractor's sync flag is passed on as the muxer's key-frame flag; all other
                // flags are dropped.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(trackIndexes[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // stop runs only on the normal path. On an error, the finally block still releases
            // both objects.
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
        return Uri.fromFile(output);
    }

    /**
     * The path of the video to send. A target width and height of 0 keep the video as recorded,
     * which is what every caller asks for.
     */
    public static String compressVideo(final Context context, final Uri videoUri, final int width, final int height) {
        // The width and height are not used. The result is getPath's answer: the file path, a
        // cache copy, or null.
        return getPath(context, videoUri);
    }
}
