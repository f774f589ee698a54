package com.zalnomex.core.gfycatapi.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a feed as the API answers it.
 */
public class ZalnomexList {
    private List<Zalnomex> gfycats = new ArrayList<>();

    public List<Zalnomex> getGfycats() {
        return gfycats != null ? gfycats : new ArrayList<Zalnomex>();
    }
}
