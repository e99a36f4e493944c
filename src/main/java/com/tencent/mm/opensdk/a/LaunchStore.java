/*
 * Stores each pay launch in SharedPreferences under its prepayId, so the pay response, which may
 * arrive after the process restarted, finds the launch's session id, start time and partnerId.
 * The stored launch is removed when the launch fails or when its response is handled.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

final class LaunchStore {
    private static final String PREFS = "wechat_pay_report_launches";

    interface Callback {
        void accept(Launch stored);
    }

    // a stored launch
    static final class Launch {
        String sessionId;   // report session id
        long startTime;     // start wall-clock time
        String partnerId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context context, String prepayId, String sessionId, long startTime, String partnerId) {
        try {
            JSONObject launch = new JSONObject();
            launch.putOpt("session_id", sessionId);
            launch.put("start_time", startTime);
            launch.putOpt("partner_id", partnerId);
            prefs(context).edit().putString(prepayId, launch.toString()).apply();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "save launch fail: " + error.getMessage());
        }
    }

    // removes the launch stored for prepayId when it belongs to the given session
    static void remove(Context context, String prepayId, String sessionId) {
        try {
            Launch stored = read(context, prepayId);
            if (stored != null && sessionId != null && sessionId.equals(stored.sessionId)) {
                prefs(context).edit().remove(prepayId).apply();
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "remove launch fail: " + error.getMessage());
        }
    }

    // hands the launch stored for prepayId, or null, to the callback and removes it
    static void take(Context context, String prepayId, Callback callback) {
        Launch stored = null;
        try {
            if (context != null && prepayId != null && prepayId.length() > 0) {
                stored = read(context, prepayId);
                prefs(context).edit().remove(prepayId).apply();
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "read launch fail: " + error.getMessage());
        }
        callback.accept(stored);
    }

    private static Launch read(Context context, String prepayId) throws Exception {
        String value = prefs(context).getString(prepayId, null);
        if (value == null) {
            return null;
        }
        JSONObject launch = new JSONObject(value);
        Launch stored = new Launch();
        stored.sessionId = launch.optString("session_id", null);
        stored.startTime = launch.optLong("start_time");
        stored.partnerId = launch.optString("partner_id", null);
        return stored;
    }
}
