/*
 * The pay report's reporter: events are either sent at once as their own batch or queued until
 * the next flush. b implements it.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

interface a_2 {
    void a(List<f> list, boolean sendNow);

    void flush();
}
