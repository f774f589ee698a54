/*
 * Callbacks for taps in a conversation, each keyed by the item's position. The two error callbacks
 * also pass the row's error layout and progress bar, the image view for pictures, and the media
 * callback object for that row.
 */
package com.gartabex.android.interfaces;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gartabex.android.multimedia.GifCallbackImpl;
import com.gartabex.android.multimedia.PictureCallbackImpl;
import com.gartabex.data.ContactMethod;

/**
 * Taps on items of a conversation.
 */
public interface ConversationClickListener {

    void onConversationAvatarClicked(int position, boolean isMe, ContactMethod contactMethod);

    void onConversationMessageGifClicked(int position);

    void onConversationMessagePictureClicked(int position);

    /**
     * The views and callback passed here belong to the tapped row.
     */
    void onMultiMediaGifMessageErrorClicked(int position, LinearLayout errorLayout, ProgressBar progressBar,
                                            GifCallbackImpl gifCallback);

    void onMultiMediaPictureMessageErrorClicked(int position, LinearLayout errorLayout, ProgressBar progressBar,
                                                ImageView image, PictureCallbackImpl pictureCallback);
}
