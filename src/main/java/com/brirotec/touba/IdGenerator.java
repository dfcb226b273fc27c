package com.brirotec.touba;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call, so no two intents are taken as one. */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
