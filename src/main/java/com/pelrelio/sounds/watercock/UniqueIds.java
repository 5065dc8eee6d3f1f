package com.pelrelio.sounds.watercock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call.
 */
final class UniqueIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
