/*
 * Buffers ad events as JSON objects and posts them in batches from one daemon thread. report
 * builds an event and appends it to the shared queue; once start has run, it also schedules a
 * flush. Events reported before start wait in the queue for start's first flush. flush drains the
 * whole queue into one JSON array and posts it. A failed post puts the batch back at the front,
 * where it waits for the next flush, and only the next report schedules one.
 */
package manager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ads.jsbridge.AdConfig;
import log.Logger;

/** Queues ad events and sends them to the server's /events, one background thread, in order. */
public class EventReporter {
    private static final String TAG = "EventReporter";
    private static final EventReporter INSTANCE = new EventReporter();

    /**
     * Guarded by its own lock rather than this, since report and flush touch it from different
     * threads.
     */
    private final LinkedList<JSONObject> queue = new LinkedList<>();
    /**
     * Volatile because setConfig runs on a caller's thread while flush reads it on the executor's
     * thread.
     */
    private volatile AdConfig config;
    private ExecutorService executor;

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

    /** Starts sending (once); events queued before are sent now. */
    public synchronized void start(Context context) {
        if (executor != null) return;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AdSdk-events");
                // Daemon, so a pending flush never keeps the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.execute(flushTask);
    }

    /** action: 1 click, 2 show, 4 error, 5 close, 6 loaded. */
    public void report(String adName, String adType, String slot, String channel, String unitId, int action, int code, String msg) {
        JSONObject event = new JSONObject();
        // Read once, so appId and userId come from one config; with no config yet the event has
        // neither, and the server URL is only read later, at flush time.
        AdConfig current = config;
        try {
            event.put("adName", adName);
            event.put("adType", adType);
            event.put("slot", slot);
            event.put("channel", channel);
            event.put("unitId", unitId);
            event.put("action", action);
            event.put("code", code);
            event.put("msg", msg);
            if (current != null) {
                event.put("appId", current.getAppId());
                event.put("userId", current.getUserId());
            }
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // An event that can't be built is logged and dropped rather than queued.
            Logger.error(TAG, "bad event: " + e.getMessage());
            return;
        }
        synchronized (queue) {
            queue.add(event);
        }
        synchronized (this) {
            // One flush per report; on the single thread, a run that finds the queue already
            // drained by an earlier run returns at once.
            if (executor != null) executor.execute(flushTask);
        }
    }

    // on the executor's thread: sends all queued events; puts them back when that fails
    private void flush() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        try {
            post(config, new JSONArray(batch).toString());
        } catch (Exception e) {
            Logger.debug(TAG, "events not sent, kept for later", e);
            synchronized (queue) {
                // Index 0 keeps the failed batch ahead of events queued during the post, so their
                // order is kept.
                queue.addAll(0, batch);
            }
        }
    }

    private static void post(AdConfig config, String body) throws IOException {
        // A missing URL counts as a failed post, so the events stay queued.
        if (config == null || config.getServerUrl() == null) throw new IOException("no server url");
        HttpURLConnection conn = (HttpURLConnection) new URL(config.getServerUrl() + "/events").openConnection();
        try {
            conn.setConnectTimeout(config.getNetTimeout());
            conn.setReadTimeout(config.getNetTimeout());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status outside 200 to 299 is a failure; for 503, 503 / 100 gives 5, not 2.
            if (status / 100 != 2) throw new IOException("events answered " + status);
            InputStream in = conn.getInputStream();
            in.close();
        } finally {
            conn.disconnect();
        }
    }
}
