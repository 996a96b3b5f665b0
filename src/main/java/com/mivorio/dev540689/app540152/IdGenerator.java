package com.mivorio.dev540689.app540152;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A number not handed out before in this process, for PendingIntent request codes. */
    static int nextId() {
        return lastId.incrementAndGet();
    }
}
