package com.gartabex.android.multimedia;

import android.widget.BaseAdapter;

import com.gartabex.android.interfaces.Callback;
import com.gartabex.util.Logger;

/**
 * After a sticker has been loaded into its view, refreshes the row that shows it.
 */
public class StickerCallbackImpl implements Callback {

	private static final String TAG = StickerCallbackImpl.class.getSimpleName();

	private final Runnable onLoaded;

	public StickerCallbackImpl(Runnable onLoaded) {
		this.onLoaded = onLoaded;
	}

	public StickerCallbackImpl(final BaseAdapter adapter) {
		this(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSuccess() {
		onLoaded.run();
	}

	@Override
	public void onError() {
		Logger.error(TAG, "sticker could not be loaded");
	}
}
