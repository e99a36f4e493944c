/*
 * Thread factory of the reporter's pool: named daemon threads, so pending reports never keep the
 * process alive.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class ReporterThreadFactory implements ThreadFactory {
    final HttpReporter reporter;
    private final AtomicInteger count = new AtomicInteger();

    ReporterThreadFactory(HttpReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MicroMsg.SDK.PayReport-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
