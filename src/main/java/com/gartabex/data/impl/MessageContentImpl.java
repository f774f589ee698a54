/*
 * Holds a message's text and a media URL. getText and toString expose only the text; the
 * no-argument constructor leaves both fields null until setMessage fills the text.
 */
package com.gartabex.data.impl;

import com.gartabex.data.MessageContent;

public class MessageContentImpl implements MessageContent {

    private String message;
    private String mediaUrl;

    public MessageContentImpl() {
    }

    public MessageContentImpl(String message, String mediaUrl) {
        this.message = message;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public String getText() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Returns the raw text, so a content with no text gives null here.
        return message;
    }
}
