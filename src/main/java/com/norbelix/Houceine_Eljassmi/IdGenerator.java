package com.norbelix.Houceine_Eljassmi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code no earlier call in this process gave.
 */
final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
