package com.gartabex.android.multimedia;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartabex.android.interfaces.Callback;
import com.gartabex.android.util.MediaUtil;
import com.gartabex.data.MultiMediaMessage;

/**
 * Shows the outcome of loading a message picture into its row: the loader fills the image view,
 * this swaps the progress bar for the picture or for the error view.
 */
public class PictureCallbackImpl implements Callback {

	private final ProgressBar progressBar;
	private final View errorView;
	private final ImageView imageView;
	private final MultiMediaMessage message;
	private final ImageView gifPlayImageView;
	private final BaseAdapter adapter;

	public PictureCallbackImpl(ProgressBar progressBar, View errorView, ImageView imageView,
							   MultiMediaMessage message, ImageView gifPlayImageView, BaseAdapter adapter) {
		this.progressBar = progressBar;
		this.errorView = errorView;
		this.imageView = imageView;
		this.message = message;
		this.gifPlayImageView = gifPlayImageView;
		this.adapter = adapter;
	}

	@Override
	public void onSuccess() {
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		gifPlayImageView.setVisibility(MediaUtil.isGif(message) ? View.VISIBLE : View.GONE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError() {
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}
}
