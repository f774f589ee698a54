package com.gfycat.core;

/**
 * Kind of a feed, named for use in identifiers.
 */
public interface FeedType {
    String getName();
}
