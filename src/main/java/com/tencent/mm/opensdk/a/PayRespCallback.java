/*
 * Callback handed to LaunchStore.take when a pay response arrives. It keeps the response values
 * and, when called with the stored launch, passes everything to g.buildAndEmitPayResp, which
 * accepts a null launch, to build and queue the response events.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;

final class PayRespCallback implements LaunchStore.Callback {
    final Context context;
    final String appId;
    final String payType;
    final String prepayId;
    final int errCode;
    final String errStr;

    PayRespCallback(Context context, String appId, String payType, String prepayId, int errCode, String errStr) {
        this.context = context;
        this.appId = appId;
        this.payType = payType;
        this.prepayId = prepayId;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    @Override
    public final void accept(LaunchStore.Launch stored) {
        g.buildAndEmitPayResp(this.context, this.appId, this.payType, this.prepayId, this.errCode,
                this.errStr, stored);
    }
}
