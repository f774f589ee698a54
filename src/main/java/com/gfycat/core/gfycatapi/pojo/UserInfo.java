/*
 * Exposes the name, profile URL and description from the user JSON; only the profile URL needs a
 * key mapping, profile_url.
 */
package com.gfycat.core.gfycatapi.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's public profile.
 */
public class UserInfo {
    private String name;
    @SerializedName("profile_url")
    private String profileUrl;
    private String description;

    public String getName() {
        return name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getDescription() {
        return description;
    }
}
