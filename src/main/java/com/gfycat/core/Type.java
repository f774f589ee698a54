package com.gfycat.core;

/**
 * The public feed kinds; the name is the enum constant's name.
 */
public enum Type implements FeedType {
    trending, single, search, tag, reactions, user, me;

    @Override
    public String getName() {
        return name();
    }
}
