/*
 * Identifies a public feed by a type plus a path, which can be a tag, a search query, a reaction,
 * a username or a single gfy id, and derives a unique key string from the two. Static factories
 * create one identifier per kind of feed. Trending and the current user's feed use an empty path,
 * and the trending identifier is one shared instance. The unique key is computed once in the
 * constructor. Together with type and path, it drives equality and hashing, so equal identifiers
 * act as the same map key.
 */
package com.gfycat.core;

import android.text.TextUtils;

public class PublicFeedIdentifier implements FeedIdentifier {
    static final String SEPARATOR = ":";
    private static final FeedIdentifier TRENDING = new PublicFeedIdentifier(Type.trending, "");
    private final Type type;
    private final String path;
    private final String uniqueIdentifier;

    PublicFeedIdentifier(Type type, String path) {
        this.type = type;
        this.path = path;
        // An empty path gives just the type name; a tag "cats" gives the tag type's name, then
        // ":", then "cats".
        this.uniqueIdentifier =
                TextUtils.isEmpty(path) ? type.getName() : type.getName() + SEPARATOR + path;
    }

    @Override
    public Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toName() {
        // Returns the raw path, which is empty for the trending feed and the user's own feed.
        return path;
    }

    @Override
    public String toUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Every call returns the same instance, so trending identifiers are equal even by reference.
     */
    public static FeedIdentifier trending() {
        return TRENDING;
    }

    public static FeedIdentifier fromSingleItem(String gfyId) {
        return new PublicFeedIdentifier(Type.single, gfyId);
    }

    public static FeedIdentifier fromSearch(String query) {
        return new PublicFeedIdentifier(Type.search, query);
    }

    public static FeedIdentifier fromTagName(String tagName) {
        return new PublicFeedIdentifier(Type.tag, tagName);
    }

    public static FeedIdentifier fromReaction(String reactionName) {
        return new PublicFeedIdentifier(Type.reactions, reactionName);
    }

    public static FeedIdentifier fromUsername(String username) {
        return new PublicFeedIdentifier(Type.user, username);
    }

    public static FeedIdentifier myGfycats() {
        // Creates a new instance on each call; these instances still compare equal because
        // equality uses the field values.
        return new PublicFeedIdentifier(Type.me, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PublicFeedIdentifier that = (PublicFeedIdentifier) o;

        if (!type.equals(that.type)) return false;
        if (!path.equals(that.path)) return false;
        return uniqueIdentifier.equals(that.uniqueIdentifier);

    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + uniqueIdentifier.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FeedIdentifier{" +
                "type='" + type + '\'' +
                ", path='" + path + '\'' +
                ", uniqueIdentifier='" + uniqueIdentifier + '\'' +
                '}';
    }
}
