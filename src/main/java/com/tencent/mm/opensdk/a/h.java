/*
 * Callback handed to i.a when a pay response arrives. It keeps the response values and, when
 * called with the i.b record, passes everything to g.access$33600, which accepts a null record, to
 * build and queue the response events.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;

final class h implements i.a_2 {
    final Context ak;
    final String al;
    final String am;
    final String an;
    final int ao;
    final String ap;

    h(Context context, String appId, String payType, String prepayId, int errCode, String errStr) {
        this.ak = context;
        this.al = appId;
        this.am = payType;
        this.an = prepayId;
        this.ao = errCode;
        this.ap = errStr;
    }

    @Override
    public final void a(i.b stored) {
        g.access$33600(this.ak, this.al, this.am, this.an, this.ao, this.ap, stored);
    }
}
