package com.gartabex.android.interfaces;

import com.gartabex.data.Message;

/**
 * Host of a conversation list of messages.
 */
public interface ConversationInterface {

    void onErrorMessageClicked(Message message);
}
