/*
 * Reads the video's pixel size from its metadata when a path is set. onMeasure then shrinks one
 * side of the measured size so its ratio matches the video's, fitting inside the given space. If
 * the size can't be read, both values stay 0 and the base measurement is used unchanged.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that keeps the video's aspect ratio inside the space it is given.
 */
public class NPVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;

    public NPVideoView(Context context) {
        super(context);
    }

    public NPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoPath(String path) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            // An unreadable path, or a missing metadata value (null, which parseInt rejects), ends
            // up in the RuntimeException catch.
            retriever.setDataSource(path);
            videoWidth = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            videoWidth = 0;
            videoHeight = 0;
        } finally {
            try {
                // Released in finally, so the retriever is freed whether or not the read
                // succeeded.
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
        super.setVideoPath(path);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Compares the two aspect ratios by cross-multiplying instead of dividing. A 1000x500
            // space with a 1280x720 video gives 720000 > 640000, so the width becomes 500*1280/720
            // = 888.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
            setMeasuredDimension(width, height);
        }
    }
}
