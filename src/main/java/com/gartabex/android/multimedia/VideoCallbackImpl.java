/*
 * Fills a message row once its video and poster image are downloaded. It decodes the poster into
 * the image view, tags the view with the media URL, writes the clip length read from the file's
 * metadata, then hides the progress and error views and shows the play button. Failure only hides
 * progress and shows the error view. The null-tolerant setVisibility helper lets rows that lack
 * some of these views use the class.
 */
package com.gartabex.android.multimedia;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartabex.android.interfaces.VideoCallback;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Shows a downloaded message video in its row: poster image, duration and play button, or the
 * error view. Every view but the poster may be null.
 */
public class VideoCallbackImpl implements VideoCallback {

	private static final String TAG = VideoCallbackImpl.class.getSimpleName();

	private final ImageView posterImageView;
	private final MultiMediaMessage message;
	private final TextView durationView;
	private final ProgressBar progressBar;
	private final View errorView;
	private final ImageView playImageView;
	private final BaseAdapter adapter;

	public VideoCallbackImpl(ImageView posterImageView, MultiMediaMessage message, TextView durationView,
							 ProgressBar progressBar, View errorView, ImageView playImageView, BaseAdapter adapter) {
		this.posterImageView = posterImageView;
		this.message = message;
		this.durationView = durationView;
		this.progressBar = progressBar;
		this.errorView = errorView;
		this.playImageView = playImageView;
		this.adapter = adapter;
	}

	@Override
	public void onSuccess(File videoFile, File thumbnail) {
		// A null or missing poster file leaves whatever image the view already had.
		if (thumbnail != null && thumbnail.exists()) {
			posterImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
		}
		// Tagged with the media URL so a rebind of the same message skips the load.
		posterImageView.setTag(message.getMediaUrl());
		if (durationView != null) {
			durationView.setText(getDuration(videoFile));
		}
		setVisibility(progressBar, View.GONE);
		setVisibility(errorView, View.GONE);
		setVisibility(playImageView, View.VISIBLE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailure() {
		setVisibility(progressBar, View.GONE);
		setVisibility(errorView, View.VISIBLE);
	}

	/**
	 * Reads the duration in milliseconds and formats whole seconds. For example, 125400 ms becomes
	 * 125 s, which formatElapsedTime shows as 02:05. Returns an empty string when the metadata has
	 * no duration or the file cannot be read.
	 */
	private static String getDuration(File videoFile) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoFile.getPath());
			String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return millis == null ? "" : DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
		} catch (RuntimeException e) {
			Logger.error(TAG, "no duration for " + videoFile);
			return "";
		} finally {
			// release runs in finally, so the retriever's resources are freed on the error path
			// too.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	private static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
