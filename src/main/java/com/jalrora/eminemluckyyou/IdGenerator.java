/*
 * Counts up atomically from 1000, so the first call returns 1001 and threads calling at the same
 * time get different values.
 */
package com.jalrora.eminemluckyyou;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct id on every call (request codes and notification ids).
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
