package com.gartabex.android.view;

import java.io.Serializable;

/**
 * An item of a multimedia grid, with a title, a resource id and an item id.
 */
public class MultiMediaGridItem implements Serializable {

    private String title;
    private int resrouceId;
    private int itemId;

    /**
     * All fields are set once here and there are no setters, so an item never changes after
     * construction.
     */
    public MultiMediaGridItem(String title, int resrouceId, int itemId) {
        this.title = title;
        this.resrouceId = resrouceId;
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public int getResrouceId() {
        return resrouceId;
    }

    public int getItemId() {
        return itemId;
    }
}
