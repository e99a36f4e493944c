/*
 * Collects pay report events and posts them over HTTPS as a form-encoded request on a two-thread
 * pool. Events passed with sendNow go straight to a pool task as a copied batch. All other events
 * wait in the shared queue, which keeps only the newest 200, until flush schedules a task that
 * drains it. Sending turns each event into JSON through toJson(), wraps the array in a keyid/events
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

public final class HttpReporter implements Reporter {
    // events queued until the next flush
    final List<ReportEvent> queue = new ArrayList<>();
    /**
     * Its ReporterThreadFactory is given this reporter. Every send scheduled by this
     * class runs on these pool threads.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(2, new ReporterThreadFactory(this));

    /**
     * Copies and clears the queue inside the lock, then sends outside it, so callers adding events
     * are not blocked by the network call. Drained events are not put back if the send fails.
     */
    static void sendQueued(HttpReporter reporter) {
        List<ReportEvent> pending;
        synchronized (reporter.queue) {
            if (reporter.queue.isEmpty()) {
                return;
            }
            pending = new ArrayList<>(reporter.queue);
            reporter.queue.clear();
        }
        send(pending);
    }

    // reads the response to the end, then closes the stream
    private static void readAndClose(InputStream inputStream) {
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
    static void send(List<ReportEvent> list) {
        String eventsJson = buildEventsJson(list);
        String body;
        if (eventsJson == null || (body = buildBody(eventsJson)) == null) {
            return;
        }
        post(body);
    }

    /**
     * Both values are URL-encoded as UTF-8, giving a body of the form keyid=...&events=.... An
     * encoding failure returns null instead of throwing.
     */
    private static String buildBody(String eventsJson) {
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
     * Null events, and events whose toJson() returns null, are skipped. For example, a list of three
     * with one null entry gives a JSON array of two. An array that ends up empty returns null.
     */
    private static String buildEventsJson(List<ReportEvent> list) {
        try {
            JSONArray events = new JSONArray();
            for (int index = 0; index < list.size(); index++) {
                ReportEvent event = list.get(index);
                if (event != null) {
                    JSONObject eventJson = event.toJson();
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

    /**
     * Makes a single attempt with 5-second connect and read timeouts, and any 2xx code counts as
     * success. send ignores the return value, so nothing is retried.
     */
    private static boolean post(String body) {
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
            readAndClose(success ? connection.getInputStream() : connection.getErrorStream());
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
    public final void report(List<ReportEvent> list, boolean sendNow) {
        if (list != null) {
            if (!list.isEmpty()) {
                try {
                    if (sendNow) {
                        List<ReportEvent> batch = new ArrayList<>(list);
                        this.executor.execute(new SendBatchTask(this, batch));
                        return;
                    }
                    synchronized (this.queue) {
                        this.queue.addAll(list);
                        // keep only the newest 200 queued events
                        while (this.queue.size() > 200) {
                            this.queue.remove(0);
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
            this.executor.execute(new FlushTask(this));
        } catch (Throwable error) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + error.getMessage());
        }
    }
}
