package com.gfycat.core;

import android.net.Uri;

import com.gfycat.common.utils.Assertions;

public class SinglePlusSearchFeedIdentifier implements FeedIdentifier {

    private static final String GFY_ID_KEY = "gfyId";
    private static final String SEARCH_TAG_KEY = "search";

    public static final String SINGLE_PLUS_SEARCH = "single_plus_search";
    /**
     * The feed type is a lambda returning SINGLE_PLUS_SEARCH, so the URI scheme and authority both
     * carry that same string.
     */
    public static final FeedType SINGLE_PLUS_SEARCH_FEED_TYPE = () -> SINGLE_PLUS_SEARCH;


    public static SinglePlusSearchFeedIdentifier create(String identifier) {
        final Uri uri = Uri.parse(identifier);

        // Both the authority and the scheme must equal single_plus_search; each check gets a
        // supplier that builds an exception naming the rejected identifier.
        Assertions.assertEquals(SINGLE_PLUS_SEARCH, uri.getAuthority(), () -> new IllegalStateException("(" + identifier + ")path != " + SINGLE_PLUS_SEARCH));
        Assertions.assertEquals(SINGLE_PLUS_SEARCH_FEED_TYPE.getName(), uri.getScheme(), () -> new IllegalStateException("(" + identifier + ")scheme != " + SINGLE_PLUS_SEARCH_FEED_TYPE.getName()));

        // getQueryParameter decodes the value and yields null when the key is absent, which the
        // checks below test for.
        final String gfyId = uri.getQueryParameter(GFY_ID_KEY);
        final String searchTag = uri.getQueryParameter(SEARCH_TAG_KEY);

        Assertions.assertNotNull(gfyId, () -> new NullPointerException("(" + identifier + ")" + GFY_ID_KEY + " = null"));
        Assertions.assertNotNull(searchTag, () -> new NullPointerException("(" + identifier + ")" + SEARCH_TAG_KEY + " = null"));

        return new SinglePlusSearchFeedIdentifier(gfyId, searchTag);
    }


    private final String gfyId;
    private final String searchTag;


    private SinglePlusSearchFeedIdentifier(String gfyId, String searchTag) {
        this.gfyId = gfyId;
        this.searchTag = searchTag;
    }


    @Override
    public FeedType getType() {
        return SINGLE_PLUS_SEARCH_FEED_TYPE;
    }

    @Override
    public String toName() {
        // The search tag doubles as the feed's display name.
        return searchTag;
    }

    public String getGfyId() {
        return gfyId;
    }

    public String getSearchTag() {
        return searchTag;
    }

    @Override
    public String toUniqueIdentifier() {
        // appendQueryParameter encodes the values, so tags containing & or spaces come back intact
        // when the string is parsed by create.
        return new Uri.Builder()
                .scheme(SINGLE_PLUS_SEARCH_FEED_TYPE.getName())
                .authority(SINGLE_PLUS_SEARCH)
                .appendQueryParameter(GFY_ID_KEY, gfyId)
                .appendQueryParameter(SEARCH_TAG_KEY, searchTag)
                .build()
                .toString();
    }

    /**
     * Unlike create, this factory runs no checks; equals and hashCode call methods on both fields,
     * so callers must pass non-null values.
     */
    public static FeedIdentifier singlePlusSearch(String gfyId, String searchQuery) {
        return new SinglePlusSearchFeedIdentifier(gfyId, searchQuery);
    }

    @Override
    public String toString() {
        return "SinglePlusSearchFeedIdentifier{" +
                ", gfyId='" + gfyId + '\'' +
                ", searchTag='" + searchTag + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        int result = gfyId.hashCode();
        // Combines gfyId and searchTag with the usual multiplier 31, matching the two fields that
        // equals compares.
        return 31 * result + searchTag.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SinglePlusSearchFeedIdentifier that = (SinglePlusSearchFeedIdentifier) o;

        if (!gfyId.equals(that.gfyId)) return false;
        return searchTag.equals(that.searchTag);

    }
}
