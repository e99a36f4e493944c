/*
 * Tracks a WeChat pay request from launch to response and turns each stage into report events,
 * which go to a lazily created b reporter. Launch state lives in a per-thread a_2. It is created
 * when a pay or joint-pay request is sent and removed when the launch ends in success or failure,
 * so the launch callbacks must run on the thread that sent the request. Launch step events are
 * preceded once by a start event. On a response, an h callback is handed to i.a, and h then builds
 * a start event and a result event. Version values are cached in static volatile fields, and every
 * entry point catches and logs its own errors.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class g {
    /**
     * Checked by the entry points and by c(). When false, no reporter is created and no events are
     * sent.
     */
    private static volatile boolean ac = true;
    private static volatile com.tencent.mm.opensdk.a.a_2 ad;
    private static volatile String af;
    private static volatile String ag;
    private static volatile int ah;
    private static volatile String ai;
    private static final Object ae = new Object();
    /**
     * Holds the launch in progress for the current thread only. Another thread sees null here, so
     * its launch callbacks do nothing.
     */
    private static final ThreadLocal<a_2> aj = new ThreadLocal<>();

    // state of the pay request currently being launched on this thread
    private static final class a_2 {
        String J;       // report session id
        String Q;       // pay type
        String appId;
        long aq;        // start wall-clock time
        long ar;        // start elapsed realtime
        boolean as;     // launch start event already reported
        String partnerId;
        String prepayId;

        private a_2() {
        }
    }

    /**
     * Clamped at zero, so a negative difference is never reported as a duration.
     */
    private static long a(a_2 pending) {
        long elapsed = SystemClock.elapsedRealtime() - pending.ar;
        if (elapsed >= 0) {
            return elapsed;
        }
        return 0;
    }

    /**
     * Builds an event from explicit values rather than from the thread-local launch, for use when
     * a response arrives. The caller sets partnerId afterwards.
     */
    static f a(String appId, String payType, String prepayId, String sessionId) {
        f event = new f();
        event.H = "android";
        event.I = "opensdk";
        event.J = sessionId;
        event.appId = appId;
        event.prepayId = prepayId;
        event.Q = payType;
        event.P = System.currentTimeMillis();
        event.K = e();
        event.L = ai;
        event.M = f();
        event.N = g();
        return event;
    }

    /**
     * Passes prepayId, session id, start time and partnerId to i.a only when a prepayId exists,
     * then flushes queued events. The thread-local state is kept for the later success or failure
     * call.
     */
    public static void a(Context context) {
        try {
            a_2 pending = aj.get();
            if (pending == null) {
                return;
            }
            if (pending.prepayId != null && pending.prepayId.length() > 0) {
                i.a(context, pending.prepayId, pending.J, pending.aq, pending.partnerId);
            }
            d();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + error.getMessage());
        }
    }

    /**
     * The start event is sent at once (sendNow true) instead of being queued. The fresh random
     * session id ties all later events of this launch together. as stays false here, so the first
     * launch step later adds its own pay_launch start event.
     */
    public static void a(Context context, String appId, BaseReq req) {
        try {
            if (ac && req != null) {
                int type = req.getType();
                // Request type 5 maps to "pay" and 27 to "jointpay". Any other type clears stale
                // thread state and reports nothing.
                String payType = type == 5 ? "pay" : type == 27 ? "jointpay" : null;
                if (payType == null) {
                    aj.remove();
                    return;
                }
                b(context);
                a_2 pending = new a_2();
                pending.J = UUID.randomUUID().toString();
                pending.appId = appId;
                pending.Q = payType;
                pending.aq = System.currentTimeMillis();
                pending.ar = SystemClock.elapsedRealtime();
                if (req instanceof PayReq) {
                    PayReq payReq = (PayReq) req;
                    pending.prepayId = payReq.prepayId;
                    pending.partnerId = payReq.partnerId;
                }
                aj.set(pending);
                f startEvent = b(pending);
                startEvent.R = "pay_start";
                startEvent.S = "start";
                startEvent.T = "start";
                ArrayList events = new ArrayList(1);
                events.add(startEvent);
                b(events, true);
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + error.getMessage());
        }
    }

    /**
     * Hands i.a an h callback, keyed by prepayId, that carries the response values. The events
     * themselves are built in access$33600 when h is invoked.
     */
    public static void a(Context context, String appId, String payType, String prepayId, int errCode, String errStr) {
        try {
            if (!ac) {
                return;
            }
            i.a(context, prepayId, new h(
                context, appId, payType, prepayId, errCode, errStr
            ));
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onPayResp ex: " + error.getMessage());
        }
    }

    /**
     * stored may be null. In that case a new random session id is used, and no duration is
     * computed because startTime stays 0. Both events are queued and then flushed together.
     */
    static void access$33600(Context context, String appId, String payType, String prepayId, int errCode, String errStr, i.b stored) {
        try {
            b(context);
            String sessionId = (stored != null) ? stored.J : null;
            long startTime = (stored != null) ? stored.aq : 0L;
            if (sessionId == null || sessionId.length() <= 0) {
                sessionId = UUID.randomUUID().toString();
            }

            f startEvent = a(appId, payType, prepayId, sessionId);
            startEvent.partnerId = (stored != null) ? stored.partnerId : null;
            startEvent.R = "pay_resp";
            startEvent.S = "start";
            startEvent.T = "start";

            f respEvent = a(appId, payType, prepayId, sessionId);
            respEvent.partnerId = (stored != null) ? stored.partnerId : null;
            respEvent.R = "pay_resp";
            respEvent.S = "resp_received";
            respEvent.Z = errCode;

            // ERR_OK reports success, ERR_USER_CANCEL reports cancel with reason user_cancel, and
            // any other code reports fail with reason resp_fail.
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                respEvent.T = "success";
                respEvent.result = "success";
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                respEvent.T = "cancel";
                respEvent.result = "cancel";
                respEvent.V = "user_cancel";
            } else {
                respEvent.T = "fail";
                respEvent.result = "fail";
                respEvent.V = "resp_fail";
                respEvent.U = "callback_rejected";
            }

            // Duration is response time minus launch start. For example, a launch at 1000 and a
            // response at 4500 give W = 3500 ms. A negative result is left out.
            if (startTime > 0) {
                long duration = respEvent.P - startTime;
                if (duration >= 0) {
                    respEvent.W = duration;
                    respEvent.X = "e2e";
                }
            }

            if (errStr != null && errStr.length() > 0) {
                JSONObject extra = new JSONObject();
                // Long error strings are cut to their first 128 characters.
                extra.putOpt("err_str", errStr.length() > 128 ? errStr.substring(0, 128) : errStr);
                respEvent.ab = extra;
            }

            ArrayList events = new ArrayList(2);
            events.add(startEvent);
            events.add(respEvent);
            b(events, false);
            d();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + error.getMessage());
        }
    }

    public static void a(Context context, String step, String extra, String reason, String detail) {
        a(context, step, extra, reason, detail, true);
    }

    /**
     * Builds a fail event timed from the launch, emits it after the one-time start event, and
     * flushes. The finally block always clears the thread-local state, so later launch calls on
     * this thread see no launch. When cleanUpStored is set and a prepayId exists, it also passes
     * prepayId and session id to i.a.
     */
    private static void a(Context context, String step, String extra, String reason, String detail, boolean cleanUpStored) {
        try {
            a_2 pending = aj.get();
            if (pending == null) {
                aj.remove();
                return;
            }
            f event = b(pending);
            event.R = "pay_launch";
            event.S = step;
            event.T = "fail";
            event.Y = extra;
            event.V = reason;
            event.U = detail;
            event.W = a(pending);
            event.X = "launch";
            a(pending, event);
            d();
            if (cleanUpStored && pending.prepayId != null && pending.prepayId.length() > 0) {
                i.a(context, pending.prepayId, pending.J);
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + error.getMessage());
        } finally {
            aj.remove();
        }
    }

    /**
     * Failure path without a Context. cleanUpStored is false, so i.a is not called.
     */
    public static void a(String step, String reason, String detail) {
        a(null, step, null, reason, detail, false);
    }

    // emits the event, preceded once by the launch start event
    private static void a(a_2 pending, f event) {
        ArrayList events = new ArrayList(2);
        // as is stored on the shared a_2, so only the first step of a launch gets the start event.
        // A step followed by a failure yields start, step, failure.
        if (!pending.as) {
            pending.as = true;
            f startEvent = b(pending);
            startEvent.R = "pay_launch";
            startEvent.S = "start";
            startEvent.T = "start";
            events.add(startEvent);
        }
        events.add(event);
        b(events, false);
    }

    /**
     * Success end of the launch. It reports, flushes and clears the thread state, like the failure
     * path, but sets T to success.
     */
    public static void a(String step, String extra) {
        try {
            a_2 pending = aj.get();
            if (pending == null) {
                aj.remove();
                return;
            }
            f event = b(pending);
            event.R = "pay_launch";
            event.S = step;
            event.T = "success";
            event.Y = extra;
            event.W = a(pending);
            event.X = "launch";
            a(pending, event);
            d();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + error.getMessage());
        } finally {
            aj.remove();
        }
    }

    /**
     * Intermediate step. Unlike success and failure, it neither flushes nor clears the thread
     * state, so its events wait in the queue until a later flush.
     */
    public static void a(String step, String result, JSONObject extra) {
        try {
            a_2 pending = aj.get();
            if (pending == null) {
                return;
            }
            f event = b(pending);
            event.R = "pay_launch";
            event.S = step;
            event.T = e(result);
            if (extra != null) {
                event.ab = extra;
            }
            a(pending, event);
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + error.getMessage());
        }
    }

    /**
     * Fills the same fields as the four-argument builder, but takes them from the launch state,
     * partnerId included.
     */
    private static f b(a_2 pending) {
        f event = new f();
        event.H = "android";
        event.I = "opensdk";
        event.J = pending.J;
        event.appId = pending.appId;
        event.prepayId = pending.prepayId;
        event.partnerId = pending.partnerId;
        event.Q = pending.Q;
        event.P = System.currentTimeMillis();
        event.K = e();
        event.L = ai;
        event.M = f();
        event.N = g();
        return event;
    }

    // caches the installed WeChat version name
    private static void b(Context context) {
        String version;
        // The lookup runs only while ai is null. A missing package, a null versionName or any
        // error caches an empty string, so later calls do not retry.
        if (ai == null && context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
                    if (packageInfo != null) {
                        if (packageInfo.versionName != null) {
                            version = packageInfo.versionName;
                            ai = version;
                            return;
                        }
                    }
                    version = "";
                    ai = version;
                    return;
                }
            } catch (Throwable ignored) {
            }
            version = "";
            ai = version;
        }
    }

    /**
     * Does nothing when reporting is off or the list is empty. Reporter errors are logged, not
     * thrown.
     */
    static void b(List<f> list, boolean sendNow) {
        com.tencent.mm.opensdk.a.a_2 reporter = c();
        if (reporter == null || list.isEmpty()) {
            return;
        }
        try {
            reporter.a(list, sendNow);
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "emit ex: " + error.getMessage());
        }
    }

    /**
     * Double-checked creation under ae with ad volatile, so concurrent callers share one b
     * instance.
     */
    private static com.tencent.mm.opensdk.a.a_2 c() {
        if (!ac) {
            return null;
        }
        com.tencent.mm.opensdk.a.a_2 reporter = ad;
        if (reporter == null) {
            synchronized (ae) {
                if (ad == null) {
                    ad = new b();
                }
                reporter = ad;
            }
        }
        return reporter;
    }

    public static void clear() {
        aj.remove();
    }

    static void d() {
        com.tencent.mm.opensdk.a.a_2 reporter = c();
        if (reporter != null) {
            try {
                reporter.flush();
            } catch (Throwable error) {
                Log.w("MicroMsg.SDK.PayReport", "flush ex: " + error.getMessage());
            }
        }
    }

    /**
     * Records a passing step; e(result) maps "pass" to "info".
     */
    public static void d(String step) {
        a(step, "pass", (JSONObject) null);
    }

    private static String e() {
        String version = af;
        if (version == null) {
            af = "android 6.8.40";
            return "android 6.8.40";
        }
        return version;
    }

    /**
     * "fail" and "degrade" map to themselves, and anything else, such as "pass", maps to "info".
     */
    private static String e(String result) {
        return "fail".equals(result) ? "fail" : "degrade".equals(result) ? "degrade" : "info";
    }

    /**
     * A failed read caches an empty string, so the release is looked up at most once.
     */
    private static String f() {
        String release = ag;
        if (release == null) {
            try {
                release = Build.VERSION.RELEASE;
            } catch (Throwable ignored) {
                release = "";
            }
            ag = release;
        }
        return release;
    }

    /**
     * 0 means not yet read. A failed read stores -1 so it is not retried.
     */
    private static int g() {
        int sdkInt = ah;
        if (sdkInt == 0) {
            try {
                sdkInt = Build.VERSION.SDK_INT;
            } catch (Throwable ignored) {
                sdkInt = -1;
            }
            ah = sdkInt;
        }
        return sdkInt;
    }
}
