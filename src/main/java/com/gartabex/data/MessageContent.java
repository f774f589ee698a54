package com.gartabex.data;

import java.io.Serializable;

/** The text of a message. */
public interface MessageContent extends Serializable {

    String getText();
}
