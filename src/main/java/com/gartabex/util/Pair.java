package com.gartabex.util;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> {

    public final A fst;
    public final B snd;

    public Pair(final A fst, final B snd) {
        this.fst = fst;
        this.snd = snd;
    }
}
