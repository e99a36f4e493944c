/*
 * Pool task that, when run, sends one batch that was already copied at scheduling time.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class SendBatchTask implements Runnable {
    final HttpReporter reporter;
    final List<ReportEvent> events;

    SendBatchTask(HttpReporter reporter, List<ReportEvent> events) {
        this.reporter = reporter;
        this.events = events;
    }

    @Override
    public final void run() {
        HttpReporter.send(this.events);
    }
}
