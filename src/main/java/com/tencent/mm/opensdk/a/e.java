/*
 * Pool task that drains and sends the reporter's queued events.
 */
package com.tencent.mm.opensdk.a;

final class e implements Runnable {
    final b F;

    e(b reporter) {
        this.F = reporter;
    }

    @Override
    public final void run() {
        b.access$33600(this.F);
    }
}
