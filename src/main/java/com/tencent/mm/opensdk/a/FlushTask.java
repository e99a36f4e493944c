/*
 * Pool task that drains and sends the reporter's queued events.
 */
package com.tencent.mm.opensdk.a;

final class FlushTask implements Runnable {
    final HttpReporter reporter;

    FlushTask(HttpReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        HttpReporter.sendQueued(this.reporter);
    }
}
