/*
 * Thread factory of the reporter's pool: named daemon threads, so pending reports never keep the
 * process alive.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class c implements ThreadFactory {
    final b F;
    private final AtomicInteger count = new AtomicInteger();

    c(b reporter) {
        this.F = reporter;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
