/*
 * One pay report event. g fills the fields; b() gives the JSON object of the fields that are set,
 * which b sends as one element of the events array.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

final class f {
    String H;           // platform
    String I;           // sdk
    String J;           // report session id
    String K;           // sdk version
    String L;           // WeChat version
    String M;           // OS release
    int N;              // OS SDK level
    long P;             // event time, wall clock
    String Q;           // pay type
    String R;           // event
    String S;           // step
    String T;           // status
    String U;           // detail
    String V;           // reason
    Long W;             // duration in ms
    String X;           // what the duration measures
    String Y;           // extra
    Integer Z;          // response error code
    JSONObject ab;      // extra values
    String appId;
    String prepayId;
    String partnerId;
    String result;

    JSONObject b() {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("platform", H);
            json.putOpt("sdk", I);
            json.putOpt("session_id", J);
            json.putOpt("sdk_version", K);
            json.putOpt("wechat_version", L);
            json.putOpt("os_release", M);
            json.put("os_sdk_int", N);
            json.put("time", P);
            json.putOpt("pay_type", Q);
            json.putOpt("event", R);
            json.putOpt("step", S);
            json.putOpt("status", T);
            json.putOpt("detail", U);
            json.putOpt("reason", V);
            json.putOpt("duration_ms", W);
            json.putOpt("duration_type", X);
            json.putOpt("extra", Y);
            json.putOpt("err_code", Z);
            json.putOpt("ext", ab);
            json.putOpt("app_id", appId);
            json.putOpt("prepay_id", prepayId);
            json.putOpt("partner_id", partnerId);
            json.putOpt("result", result);
            return json;
        } catch (JSONException error) {
            return null;
        }
    }
}
