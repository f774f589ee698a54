/*
 * Represents one GIF with its id, title and three size-capped URLs, and writes itself to a Parcel.
 * The Parcel constructor and writeToParcel must agree on the order of the fields.
 */
package com.gfycat.core.gfycatapi.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One GIF item: its id, title and the GIF renditions capped at 1, 2 and 5 MB. Parcelable, so a
 * picked item travels in an Intent.
 */
public class Gfycat implements Parcelable {
    private String gfyId;
    private String title;
    private String gif1mbUrl;
    private String gif2mbUrl;
    private String gif5mbUrl;

    public Gfycat(String gfyId, String title, String gif1mbUrl, String gif2mbUrl, String gif5mbUrl) {
        this.gfyId = gfyId;
        this.title = title;
        this.gif1mbUrl = gif1mbUrl;
        this.gif2mbUrl = gif2mbUrl;
        this.gif5mbUrl = gif5mbUrl;
    }

    protected Gfycat(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow writeToParcel's order: id,
        // title, then the 1, 2 and 5 MB URLs. Reordering either side swaps the fields without any
        // error.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getGfyId() {
        return gfyId;
    }

    public String getTitle() {
        return title;
    }

    public String getGif1mbUrl() {
        return gif1mbUrl;
    }

    public String getGif2mbUrl() {
        return gif2mbUrl;
    }

    public String getGif5mbUrl() {
        return gif5mbUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gfyId);
        dest.writeString(title);
        dest.writeString(gif1mbUrl);
        dest.writeString(gif2mbUrl);
        dest.writeString(gif5mbUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The platform looks up this field by the name CREATOR to rebuild items from a Parcel.
     */
    public static final Creator<Gfycat> CREATOR = new Creator<Gfycat>() {
        @Override
        public Gfycat createFromParcel(Parcel in) {
            return new Gfycat(in);
        }

        @Override
        public Gfycat[] newArray(int size) {
            return new Gfycat[size];
        }
    };
}
