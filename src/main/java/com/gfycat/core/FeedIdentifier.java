package com.gfycat.core;

/**
 * Identifies one feed of items: its kind, a display name and a unique string key.
 */
public interface FeedIdentifier {
    FeedType getType();

    String toName();

    String toUniqueIdentifier();
}
