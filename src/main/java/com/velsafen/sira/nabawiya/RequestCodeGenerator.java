/*
 * Counts up from 1 in one atomic counter shared by the whole process.
 */
package com.velsafen.sira.nabawiya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that differ from each other, since PendingIntent matching
 * ignores extras.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Atomic, so two threads calling at the same time still get different codes. The first
        // call returns 1.
        return lastCode.incrementAndGet();
    }
}
