/*
 * Tracks a WeChat pay request from launch to response and turns each stage into report events,
 * which go to a lazily created HttpReporter. Per-thread launch state (PendingLaunch) is created
 * when a pay or joint-pay request is sent and removed when the launch ends in success or failure,
 * so the launch callbacks must run on the thread that sent the request. Launch step events are
 * preceded once by a start event. On a response, a PayRespCallback given to LaunchStore.take builds
 * a start event and a result event. Version values are cached in static volatile fields, and every
 * entry point catches and logs its own errors.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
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
     * Read by entry points and by getReporter(). When false, no reporter is made and no events are
     * sent.
     */
    private static volatile boolean enabled = true;
    private static volatile Reporter sharedReporter;
    private static volatile String cachedSdkVersion;
    private static volatile String cachedOsRelease;
    private static volatile int cachedSdkInt;
    private static volatile String cachedWeChatVersion;
    private static final Object reporterLock = new Object();
    /**
     * Holds the launch in progress for the current thread only. Another thread sees null here, so
     * its launch callbacks do nothing.
     */
    private static final ThreadLocal<PendingLaunch> pendingLaunch = new ThreadLocal<>();

    // state of the pay request currently being launched on this thread
    private static final class PendingLaunch {
        String sessionId;       // report session id
        String payType;
        String appId;
        long startTime;         // start wall-clock time
        long startElapsed;      // start elapsed realtime
        boolean startReported;  // launch start event already reported
        String partnerId;
        String prepayId;

        private PendingLaunch() {
        }
    }

    /**
     * Clamped at zero, so a negative difference is never reported as a duration.
     */
    private static long launchDuration(PendingLaunch pending) {
        long elapsed = SystemClock.elapsedRealtime() - pending.startElapsed;
        if (elapsed >= 0) {
            return elapsed;
        }
        return 0;
    }

    /**
     * Builds an event from explicit values rather than from the thread-local launch, for use when
     * a response arrives. The caller sets partnerId afterwards.
     */
    static ReportEvent newEvent(String appId, String payType, String prepayId, String sessionId) {
        ReportEvent event = new ReportEvent();
        event.platform = "android";
        event.sdk = "opensdk";
        event.sessionId = sessionId;
        event.appId = appId;
        event.prepayId = prepayId;
        event.payType = payType;
        event.time = System.currentTimeMillis();
        event.sdkVersion = sdkVersion();
        event.weChatVersion = cachedWeChatVersion;
        event.osRelease = osRelease();
        event.sdkInt = sdkInt();
        return event;
    }

    /**
     * Gives prepayId, session id, start time, partnerId to LaunchStore.save if a prepayId exists,
     * then flushes queued events. The thread-local state is kept for the later success or failure
     * call.
     */
    public static void a(Context context) {
        try {
            PendingLaunch pending = pendingLaunch.get();
            if (pending == null) {
                return;
            }
            if (pending.prepayId != null && pending.prepayId.length() > 0) {
                LaunchStore.save(context, pending.prepayId, pending.sessionId, pending.startTime, pending.partnerId);
            }
            flush();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + error.getMessage());
        }
    }

    /**
     * The start event is sent at once (sendNow true) instead of being queued. The fresh random
     * session id ties all later events of this launch together. startReported stays false here, so
     * the first launch step later adds its own pay_launch start event.
     */
    public static void a(Context context, String appId, BaseReq req) {
        try {
            if (enabled && req != null) {
                int type = req.getType();
                // A pay request maps to "pay" and a joint-pay request to "jointpay". Any other type
                // clears stale thread state and reports nothing.
                String payType = type == ConstantsAPI.COMMAND_PAY_BY_WX ? "pay"
                        : type == ConstantsAPI.COMMAND_JOINT_PAY ? "jointpay" : null;
                if (payType == null) {
                    pendingLaunch.remove();
                    return;
                }
                cacheWeChatVersion(context);
                PendingLaunch pending = new PendingLaunch();
                pending.sessionId = UUID.randomUUID().toString();
                pending.appId = appId;
                pending.payType = payType;
                pending.startTime = System.currentTimeMillis();
                pending.startElapsed = SystemClock.elapsedRealtime();
                if (req instanceof PayReq) {
                    PayReq payReq = (PayReq) req;
                    pending.prepayId = payReq.prepayId;
                    pending.partnerId = payReq.partnerId;
                }
                pendingLaunch.set(pending);
                ReportEvent startEvent = newEvent(pending);
                startEvent.name = "pay_start";
                startEvent.step = "start";
                startEvent.status = "start";
                List<ReportEvent> events = new ArrayList<>(1);
                events.add(startEvent);
                emit(events, true);
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + error.getMessage());
        }
    }

    /**
     * Hands LaunchStore.take a PayRespCallback, keyed by prepayId, that carries the response
     * values. The events themselves are built in buildAndEmitPayResp when the callback is invoked.
     */
    public static void a(Context context, String appId, String payType, String prepayId, int errCode, String errStr) {
        try {
            if (!enabled) {
                return;
            }
            LaunchStore.take(context, prepayId, new PayRespCallback(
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
    static void buildAndEmitPayResp(Context context, String appId, String payType, String prepayId, int errCode, String errStr, LaunchStore.Launch stored) {
        try {
            cacheWeChatVersion(context);
            String sessionId = (stored != null) ? stored.sessionId : null;
            long startTime = (stored != null) ? stored.startTime : 0L;
            if (sessionId == null || sessionId.length() <= 0) {
                sessionId = UUID.randomUUID().toString();
            }

            ReportEvent startEvent = newEvent(appId, payType, prepayId, sessionId);
            startEvent.partnerId = (stored != null) ? stored.partnerId : null;
            startEvent.name = "pay_resp";
            startEvent.step = "start";
            startEvent.status = "start";

            ReportEvent respEvent = newEvent(appId, payType, prepayId, sessionId);
            respEvent.partnerId = (stored != null) ? stored.partnerId : null;
            respEvent.name = "pay_resp";
            respEvent.step = "resp_received";
            respEvent.errCode = errCode;

            // ERR_OK reports success, ERR_USER_CANCEL reports cancel with reason user_cancel, and
            // any other code reports fail with reason resp_fail.
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                respEvent.status = "success";
                respEvent.result = "success";
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                respEvent.status = "cancel";
                respEvent.result = "cancel";
                respEvent.reason = "user_cancel";
            } else {
                respEvent.status = "fail";
                respEvent.result = "fail";
                respEvent.reason = "resp_fail";
                respEvent.detail = "callback_rejected";
            }

            // Duration is response time minus launch start. For example, a launch at 1000 and a
            // response at 4500 give durationMs = 3500. A negative result is left out.
            if (startTime > 0) {
                long duration = respEvent.time - startTime;
                if (duration >= 0) {
                    respEvent.durationMs = duration;
                    respEvent.durationType = "e2e";
                }
            }

            if (errStr != null && errStr.length() > 0) {
                JSONObject extra = new JSONObject();
                // Long error strings are cut to their first 128 characters.
                extra.putOpt("err_str", errStr.length() > 128 ? errStr.substring(0, 128) : errStr);
                respEvent.ext = extra;
            }

            List<ReportEvent> events = new ArrayList<>(2);
            events.add(startEvent);
            events.add(respEvent);
            emit(events, false);
            flush();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + error.getMessage());
        }
    }

    public static void a(Context context, String step, String extra, String reason, String detail) {
        launchFail(context, step, extra, reason, detail, true);
    }

    /**
     * Builds a fail event timed from the launch, emits it after the one-time start event, and
     * flushes. The finally block always clears the thread-local state, so later launch calls on
     * this thread see no launch. When cleanUpStored is set and a prepayId exists, it also passes
     * prepayId and session id to LaunchStore.remove.
     */
    private static void launchFail(Context context, String step, String extra, String reason, String detail, boolean cleanUpStored) {
        try {
            PendingLaunch pending = pendingLaunch.get();
            if (pending == null) {
                pendingLaunch.remove();
                return;
            }
            ReportEvent event = newEvent(pending);
            event.name = "pay_launch";
            event.step = step;
            event.status = "fail";
            event.extra = extra;
            event.reason = reason;
            event.detail = detail;
            event.durationMs = launchDuration(pending);
            event.durationType = "launch";
            emitStep(pending, event);
            flush();
            if (cleanUpStored && pending.prepayId != null && pending.prepayId.length() > 0) {
                LaunchStore.remove(context, pending.prepayId, pending.sessionId);
            }
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + error.getMessage());
        } finally {
            pendingLaunch.remove();
        }
    }

    /**
     * Failure path without a Context. cleanUpStored is false, so LaunchStore.remove is not called.
     */
    public static void a(String step, String reason, String detail) {
        launchFail(null, step, null, reason, detail, false);
    }

    // emits the event, preceded once by the launch start event
    private static void emitStep(PendingLaunch pending, ReportEvent event) {
        List<ReportEvent> events = new ArrayList<>(2);
        // startReported is stored on the shared PendingLaunch, so only the first step of a launch
        // gets the start event. A step followed by a failure yields start, step, failure.
        if (!pending.startReported) {
            pending.startReported = true;
            ReportEvent startEvent = newEvent(pending);
            startEvent.name = "pay_launch";
            startEvent.step = "start";
            startEvent.status = "start";
            events.add(startEvent);
        }
        events.add(event);
        emit(events, false);
    }

    /**
     * Success end of the launch. It reports, flushes and clears the thread state, like the failure
     * path, but sets status to success.
     */
    public static void a(String step, String extra) {
        try {
            PendingLaunch pending = pendingLaunch.get();
            if (pending == null) {
                pendingLaunch.remove();
                return;
            }
            ReportEvent event = newEvent(pending);
            event.name = "pay_launch";
            event.step = step;
            event.status = "success";
            event.extra = extra;
            event.durationMs = launchDuration(pending);
            event.durationType = "launch";
            emitStep(pending, event);
            flush();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + error.getMessage());
        } finally {
            pendingLaunch.remove();
        }
    }

    /**
     * Intermediate step. Unlike success and failure, it neither flushes nor clears the thread
     * state, so its events wait in the queue until a later flush.
     */
    public static void a(String step, String result, JSONObject extra) {
        try {
            PendingLaunch pending = pendingLaunch.get();
            if (pending == null) {
                return;
            }
            ReportEvent event = newEvent(pending);
            event.name = "pay_launch";
            event.step = step;
            event.status = stepStatus(result);
            if (extra != null) {
                event.ext = extra;
            }
            emitStep(pending, event);
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + error.getMessage());
        }
    }

    /**
     * Fills the same fields as the four-argument builder, but takes them from the launch state,
     * partnerId included.
     */
    private static ReportEvent newEvent(PendingLaunch pending) {
        ReportEvent event = new ReportEvent();
        event.platform = "android";
        event.sdk = "opensdk";
        event.sessionId = pending.sessionId;
        event.appId = pending.appId;
        event.prepayId = pending.prepayId;
        event.partnerId = pending.partnerId;
        event.payType = pending.payType;
        event.time = System.currentTimeMillis();
        event.sdkVersion = sdkVersion();
        event.weChatVersion = cachedWeChatVersion;
        event.osRelease = osRelease();
        event.sdkInt = sdkInt();
        return event;
    }

    // caches the installed WeChat version name
    private static void cacheWeChatVersion(Context context) {
        // The lookup runs only while cachedWeChatVersion is null. A missing package, a null
        // versionName or any error caches an empty string, so later calls do not retry.
        if (cachedWeChatVersion == null && context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
                    if (packageInfo != null) {
                        if (packageInfo.versionName != null) {
                            cachedWeChatVersion = packageInfo.versionName;
                            return;
                        }
                    }
                    cachedWeChatVersion = "";
                    return;
                }
            } catch (Throwable ignored) {
            }
            cachedWeChatVersion = "";
        }
    }

    /**
     * Does nothing when reporting is off or the list is empty. Reporter errors are logged, not
     * thrown.
     */
    static void emit(List<ReportEvent> list, boolean sendNow) {
        Reporter reporter = getReporter();
        if (reporter == null || list.isEmpty()) {
            return;
        }
        try {
            reporter.report(list, sendNow);
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "emit ex: " + error.getMessage());
        }
    }

    /**
     * Double-checked creation under reporterLock with sharedReporter volatile, so concurrent
     * callers share one HttpReporter instance.
     */
    private static Reporter getReporter() {
        if (!enabled) {
            return null;
        }
        Reporter reporter = sharedReporter;
        if (reporter == null) {
            synchronized (reporterLock) {
                if (sharedReporter == null) {
                    sharedReporter = new HttpReporter();
                }
                reporter = sharedReporter;
            }
        }
        return reporter;
    }

    public static void clear() {
        pendingLaunch.remove();
    }

    static void flush() {
        Reporter reporter = getReporter();
        if (reporter != null) {
            try {
                reporter.flush();
            } catch (Throwable error) {
                Log.w("MicroMsg.SDK.PayReport", "flush ex: " + error.getMessage());
            }
        }
    }

    /**
     * Records a passing step; stepStatus(result) maps "pass" to "info".
     */
    public static void d(String step) {
        a(step, "pass", (JSONObject) null);
    }

    private static String sdkVersion() {
        String version = cachedSdkVersion;
        if (version == null) {
            cachedSdkVersion = "android 6.8.40";
            return "android 6.8.40";
        }
        return version;
    }

    /**
     * "fail" and "degrade" map to themselves, and anything else, such as "pass", maps to "info".
     */
    private static String stepStatus(String result) {
        return "fail".equals(result) ? "fail" : "degrade".equals(result) ? "degrade" : "info";
    }

    /**
     * A failed read caches an empty string, so the release is looked up at most once.
     */
    private static String osRelease() {
        String release = cachedOsRelease;
        if (release == null) {
            try {
                release = Build.VERSION.RELEASE;
            } catch (Throwable ignored) {
                release = "";
            }
            cachedOsRelease = release;
        }
        return release;
    }

    /**
     * 0 means not yet read. A failed read stores -1 so it is not retried.
     */
    private static int sdkInt() {
        int sdkInt = cachedSdkInt;
        if (sdkInt == 0) {
            try {
                sdkInt = Build.VERSION.SDK_INT;
            } catch (Throwable ignored) {
                sdkInt = -1;
            }
            cachedSdkInt = sdkInt;
        }
        return sdkInt;
    }
}
