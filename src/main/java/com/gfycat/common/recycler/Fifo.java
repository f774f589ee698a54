/*
 * Bounded queue that keeps only the newest items, dropping the oldest on overflow. The default
 * limit is 10.
 */
package com.gfycat.common.recycler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class Fifo<T> {
    private static final int DEFAULT_FIFO_LIMIT = 10;

    private final int limit;
    private Queue<T> queue;

    public Fifo(int limit) {
        this.limit = limit;
        queue = new LinkedList<>();
    }

    public Fifo() {
        queue = new LinkedList<>();
        limit = DEFAULT_FIFO_LIMIT;

    }

    /**
     * Adds at the tail, then trims from the head. With limit 2, pushing a, b and c leaves b and c.
     * LinkedList.add returns true.
     */
    boolean push(T d) {
        try {
            return queue.add(d);
        } finally {
            // Drop the oldest items once the limit is exceeded.
            while (queue.size() > limit) {
                queue.remove();
            }
        }
    }

    public Iterator<T> iterator() {
        return queue.iterator();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
