package com.ixlelix.lagunellakharismaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ints, used as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so threads get distinct values counting from 1 until the int overflows.
        return NEXT_ID.getAndIncrement();
    }
}
