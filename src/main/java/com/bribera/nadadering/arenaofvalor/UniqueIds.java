package com.bribera.nadadering.arenaofvalor;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the process has. */
final class UniqueIds {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private UniqueIds() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
