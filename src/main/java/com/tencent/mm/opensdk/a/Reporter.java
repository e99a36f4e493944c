/*
 * The pay report's reporter: events are either sent at once as their own batch or queued until
 * the next flush. HttpReporter implements it.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

interface Reporter {
    void report(List<ReportEvent> list, boolean sendNow);

    void flush();
}
