/*
 * Collects pay report events and posts them over HTTPS as a form-encoded request on a two-thread
 * pool. Events passed with sendNow go straight to a pool task as a copied batch. All other events
 * wait in the shared list E, which keeps only the newest 200, until flush schedules a task that
 * drains it. Sending turns each event into JSON through f.b(), wraps the array in a keyid/events
 * form body and posts it once. Failures are logged and that batch is dropped.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a_2 {
    // events queued until the next flush
    final List<f> E = new ArrayList<>();
    /**
     * The thread factory comes from c, which is given this reporter. Every send scheduled by this
     * class runs on these pool threads.
     */
    private final ExecutorService D = Executors.newFixedThreadPool(2, new c(this));

    /**
     * Copies and clears the queue inside the lock, then sends outside it, so callers adding events
     * are not blocked by the network call. Drained events are not put back if the send fails.
     */
    static void access$33600(b reporter) {
        ArrayList pending;
        synchronized (reporter.E) {
            if (reporter.E.isEmpty()) {
                return;
            }
            pending = new ArrayList(reporter.E);
            reporter.E.clear();
        }
        a(pending);
    }

    // reads the response to the end, then closes the stream
    private static void a(InputStream inputStream) {
        // The body content is never used; it is only read to the end and then closed. Errors in
        // either step are swallowed because the outcome is already decided by the status code.
        if (inputStream != null) {
            try {
                byte[] buffer = new byte[512];
                while (inputStream.read(buffer) != -1) {
                }
            } catch (Throwable ignored) {
            }
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns quietly when no event produced JSON or the body could not be encoded, so a batch of
     * only null events makes no request.
     */
    private static void a(List<f> list) {
        String eventsJson = b(list);
        String body;
        if (eventsJson == null || (body = b(eventsJson)) == null) {
            return;
        }
        c(body);
    }

    /**
     * Both values are URL-encoded as UTF-8, giving a body of the form keyid=...&events=.... An
     * encoding failure returns null instead of throwing.
     */
    private static String b(String eventsJson) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("keyid=");
            builder.append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8"));
            builder.append("&events=");
            builder.append(URLEncoder.encode(eventsJson, "UTF-8"));
            return builder.toString();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + error.getMessage());
            return null;
        }
    }

    /**
     * Null events, and events whose b() returns null, are skipped. For example, a list of three
     * with one null entry gives a JSON array of two. An array that ends up empty returns null.
     */
    private static String b(List<f> list) {
        try {
            JSONArray events = new JSONArray();
            for (int index = 0; index < list.size(); index++) {
                f event = list.get(index);
                if (event != null) {
                    JSONObject eventJson = event.b();
                    if (eventJson != null) {
                        events.put(eventJson);
                    }
                }
            }
            if (events.length() == 0) {
                return null;
            }
            return events.toString();
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + error.getMessage());
            return null;
        }
    }

    static void access$35700(List list) {
        a(list);
    }

    /**
     * Makes a single attempt with 5-second connect and read timeouts, and any 2xx code counts as
     * success. a(List) ignores the return value, so nothing is retried.
     */
    private static boolean c(String body) {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        try {
            connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = body.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            int responseCode = connection.getResponseCode();
            boolean success = responseCode >= 200 && responseCode < 300;
            // For error codes HttpURLConnection's getInputStream throws instead of returning the
            // body, so non-2xx responses are read through getErrorStream.
            a(success ? connection.getInputStream() : connection.getErrorStream());
            if (!success) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + responseCode);
            }
            return success;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + error.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void a(List<f> list, boolean sendNow) {
        if (list != null) {
            if (!list.isEmpty()) {
                try {
                    if (sendNow) {
                        ArrayList batch = new ArrayList(list);
                        this.D.execute(new d(this, batch));
                        return;
                    }
                    synchronized (this.E) {
                        this.E.addAll(list);
                        // keep only the newest 200 queued events
                        while (this.E.size() > 200) {
                            this.E.remove(0);
                        }
                    }
                } catch (Throwable error) {
                    Log.w("MicroMsg.SDK.PayReport", "report drop: " + error.getMessage());
                }
            }
        }
    }

    @Override
    public final void flush() {
        try {
            this.D.execute(new e(this));
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + error.getMessage());
        }
    }
}
