/*
 * Takes the downloaded GIF file for a message row and decodes it into an animated drawable in the
 * row's image view. On success it hides the progress and error views and refreshes the adapter. A
 * file that cannot be decoded goes down the same failure path as a failed download.
 */
package com.gartabex.android.multimedia;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartabex.android.interfaces.GifCallback;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.util.Logger;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Plays a downloaded message GIF in its row, or shows the row's error view.
 */
public class GifCallbackImpl implements GifCallback {

	private static final String TAG = GifCallbackImpl.class.getSimpleName();

	private final ProgressBar progressBar;
	private final View errorView;
	private final ImageView imageView;
	private final MultiMediaMessage message;
	private final BaseAdapter adapter;

	public GifCallbackImpl(ProgressBar progressBar, View errorView, ImageView imageView,
						   MultiMediaMessage message, BaseAdapter adapter) {
		this.progressBar = progressBar;
		this.errorView = errorView;
		this.imageView = imageView;
		this.message = message;
		this.adapter = adapter;
	}

	@Override
	public void onSuccess(File gifFile) {
		try {
			imageView.setImageDrawable(new GifDrawable(gifFile));
		} catch (IOException e) {
			Logger.error(TAG, "cannot play gif of " + message.getMediaUrl());
			// Delegating to onFailure keeps a single failure display. The early return leaves the
			// image view hidden and skips the adapter refresh.
			onFailure();
			return;
		}
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		// A null adapter is allowed, and the row is then not refreshed.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailure() {
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}
}
