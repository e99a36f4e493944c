/*
 * Pool task that, when run, sends one batch that was already copied at scheduling time.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class d implements Runnable {
    final b F;
    final List G;

    d(b reporter, List events) {
        this.F = reporter;
        this.G = events;
    }

    @Override
    public final void run() {
        b.access$35700(this.G);
    }
}
