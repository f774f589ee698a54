package com.gfycat.core.gfycatapi.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a feed as the API answers it.
 */
public class GfycatList {
    private List<Gfycat> gfycats = new ArrayList<>();

    public List<Gfycat> getGfycats() {
        return gfycats != null ? gfycats : new ArrayList<Gfycat>();
    }
}
