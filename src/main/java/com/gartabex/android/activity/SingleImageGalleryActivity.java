/*
 * Shows one piece of media full screen, picked by which intent extra is present: a single image
 * URL or a list of URLs goes to the image loader with the gif view as target, while a message id
 * is looked up and its media is shown as a gif, a video or a bitmap. onCreate hides the action
 * bar, makes the window fullscreen and binds the three views before setImageView runs, because
 * setImageView reads those fields. Only one of the gif, bitmap and video views is meant to be
 * visible at a time, and the visibility changes in the loader callbacks swap between them. On the
 * message path, a message that is not multimedia, or a failed gif or bitmap load, closes the
 * activity.
 */
package com.gartabex.android.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;

import com.gartabex.android.R;
import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.android.multimedia.VideoCallbackImpl;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.android.view.NPVideoView;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * This activity is responsible for showing a single image, gif or video in full size.
 */
public class SingleImageGalleryActivity extends BaseActivity {

    private static final String TAG = "SingleImageGalleryActivity";

    /**
     * The three extra keys are checked in this order by setImageView, so if an intent carries more
     * than one, only the first that matches is used.
     */
    public static String BUNDLE_URL_IMAGE = "com.gartabex.android.URL_IMAGEVIEW";

    public static String BUNDLE_URLS_IMAGE = "com.gartabex.android.URLS_IMAGEVIEW";

    public static String BUNDLE_MESSAGE_ID = "com.gartabex.android.MESSAGE_ID";

    /**
     * Shows a decoded bitmap from a message; hidden until that load succeeds.
     */
    private ImageView imageGallery;

    /**
     * Target for URL loads and for gifs from a message; it is the view left visible when loading
     * starts.
     */
    private GifImageView gifImageView;

    /**
     * Plays video from a message; hidden until the video file arrives.
     */
    private NPVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().hide();
        setContentView(R.layout.single_image_gallery_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Views must be bound before setImageView, which dereferences all three fields.
        bindUiElements();
        setImageView();
    }


    /**
     * Does logic to determine which view is the one that will show and
     * find the media file to show inside the view.
     */
    private void setImageView() {
        // Start state is gif view only; an intent without extras leaves this empty gif view
        // showing and loads nothing.
        gifImageView.setVisibility(View.VISIBLE);
        imageGallery.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        if (getIntent() != null && getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey(BUNDLE_URL_IMAGE)) {
                Logger.debug(TAG, "BUNDLE_URL_IMAGE");
                String url = getIntent().getStringExtra(BUNDLE_URL_IMAGE);
                Logger.debug(TAG, "url " + url);
                // A single URL is wrapped in a one-element list because getAvatar takes a list,
                // the same call the URL-list branch uses.
                List<String> list = new ArrayList<>();
                list.add(url);
                gartaBexAPI.getImageLoaderService().getAvatar(list,
                        getResources().getDrawable(R.drawable.ic_default_profile),
                        gifImageView, false, true, 0, 0);
            } else if (getIntent().getExtras().containsKey(BUNDLE_URLS_IMAGE)) {
                Logger.debug(TAG, "BUNDLE_URLS_IMAGE");
                // The cast is unchecked; a serializable extra that is not an ArrayList throws
                // ClassCastException here.
                ArrayList<String> urls = (ArrayList<String>)
                        getIntent().getSerializableExtra(BUNDLE_URLS_IMAGE);
                Logger.debug(TAG, "url " + urls.toString());
                gartaBexAPI.getImageLoaderService().getAvatar(urls, getResources()
                        .getDrawable(R.drawable.ic_default_profile),
                        gifImageView, false, true, 0, 0);
            } else if (getIntent().getExtras().containsKey(BUNDLE_MESSAGE_ID)) {
                Logger.debug(TAG, "BUNDLE_MESSAGE_ID");
                String id = getIntent().getStringExtra(BUNDLE_MESSAGE_ID);
                Message message = gartaBexAPI.getMessageService().getMessageById(id);

                // instanceof is false for a null message too, so a missing id also ends in
                // finish().
                if (message instanceof MultiMediaMessage) {
                    MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;

                    if (MediaUtil.isGif(multiMediaMessage)) {
                        imageGallery.setVisibility(View.GONE);
                        // Gif path: the loader delivers a file, which is decoded into a
                        // GifDrawable and set on the gif view; an IOException while decoding is
                        // only printed, leaving the view empty.
                        gartaBexAPI.getImageLoaderService().getImageGifFromMessage(
                                multiMediaMessage, new GifCallback() {
                                    @Override
                                    public void onSuccess(File gifFile) {
                                        try {
                                            GifDrawable gifFromFile = new GifDrawable(gifFile);
                                            gifImageView.setImageDrawable(gifFromFile);
                                            gifImageView.setVisibility(View.VISIBLE);
                                            imageGallery.setVisibility(View.GONE);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        SingleImageGalleryActivity.this.finish();
                                    }
                                });

                    } else if (MediaUtil.isVideo(multiMediaMessage)) {
                        // Video path: the gif view is hidden and imageGallery is already GONE from
                        // the start state, so nothing is visible until onSuccess shows the video
                        // view.
                        gifImageView.setVisibility(View.GONE);
                        // Created up front and final so the anonymous callback and the prepared
                        // listener can both use the same controller.
                        final MediaController mediaController = new MediaController(this);
                        gartaBexAPI.getImageLoaderService().getVideoFromMessage(
                                multiMediaMessage, new VideoCallbackImpl(
                                        imageGallery, multiMediaMessage, null, null, null, null, null) {
                                    @Override
                                    public void onSuccess(File videoFile, File
                                            videoThumbnail) {
                                        // Once the file exists, the view gets its path, is made
                                        // visible and gets the controller anchored on itself;
                                        // nothing here starts playback.
                                        SingleImageGalleryActivity.this.videoView.setVideoPath(videoFile.getPath());
                                        SingleImageGalleryActivity.this.videoView.setVisibility(View.VISIBLE);
                                        mediaController.setAnchorView(SingleImageGalleryActivity.this.videoView);
                                        SingleImageGalleryActivity.this.videoView.setMediaController(mediaController);
                                        videoFile.getPath();
                                        SingleImageGalleryActivity.this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // show(0) keeps the controller on screen until it is
                                                // hidden, and seeking to 0 puts the player at the
                                                // start once it is prepared.
                                                mediaController.show(0);
                                                SingleImageGalleryActivity.this.videoView.seekTo(0);
                                            }
                                        });
                                    }
                                });
                    } else {
                        // Any other multimedia message is loaded as a bitmap straight into
                        // imageGallery; the views are swapped only on success, and an error closes
                        // the screen.
                        gartaBexAPI.getImageLoaderService().getImageBitmapFromMessage(
                                getApplicationContext(),
                                multiMediaMessage,
                                imageGallery,
                                true,
                                new com.gartabex.android.interfaces.Callback() {

                                    @Override
                                    public void onSuccess() {
                                        gifImageView.setVisibility(View.GONE);
                                        imageGallery.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError() {
                                        SingleImageGalleryActivity.this.finish();
                                    }
                                });
                    }

                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finds the UI elements.
     */
    private void bindUiElements() {
        // All three lookups must match ids in single_image_gallery_layout or the casts and later
        // calls fail.
        imageGallery = (ImageView) findViewById(R.id.single_image_gallery_imageView);
        gifImageView = (GifImageView) findViewById(R.id.single_image_gallery_gifView);
        videoView = (NPVideoView) findViewById(R.id.single_image_gallery_videoView);
    }
}
