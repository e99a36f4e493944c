/*
 * One pay report event. g fills the fields; toJson() gives the JSON object of the fields that are
 * set, which HttpReporter sends as one element of the events array.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

final class ReportEvent {
    String platform;
    String sdk;
    String sessionId;       // report session id
    String sdkVersion;
    String weChatVersion;
    String osRelease;
    int sdkInt;             // OS SDK level
    long time;              // event time, wall clock
    String payType;
    String name;            // event
    String step;
    String status;
    String detail;
    String reason;
    Long durationMs;
    String durationType;    // what the duration measures
    String extra;
    Integer errCode;        // response error code
    JSONObject ext;         // extra values
    String appId;
    String prepayId;
    String partnerId;
    String result;

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("platform", platform);
            json.putOpt("sdk", sdk);
            json.putOpt("session_id", sessionId);
            json.putOpt("sdk_version", sdkVersion);
            json.putOpt("wechat_version", weChatVersion);
            json.putOpt("os_release", osRelease);
            json.put("os_sdk_int", sdkInt);
            json.put("time", time);
            json.putOpt("pay_type", payType);
            json.putOpt("event", name);
            json.putOpt("step", step);
            json.putOpt("status", status);
            json.putOpt("detail", detail);
            json.putOpt("reason", reason);
            json.putOpt("duration_ms", durationMs);
            json.putOpt("duration_type", durationType);
            json.putOpt("extra", extra);
            json.putOpt("err_code", errCode);
            json.putOpt("ext", ext);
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
