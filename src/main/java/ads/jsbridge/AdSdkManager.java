/*
 * Keeps one process-wide copy of the server's config and the per-source failure counts that steer
 * source choice. loadServerConfig fetches the config over HTTP on a new thread, stores it on
 * success and posts the outcome, or null, to the main thread. selectSource and getBiddingSources
 * split a slot's sources into the one non-bidding source to load and the bidding ones, both
 * limited to the channels the caller passes. reportResult feeds failures back, so later
 * selectSource calls move away from failing unit ids.
 */
package ads.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import remote.ServerConfig;

/** Holds the server config: loads it, and picks a slot's sources from it. */
public class AdSdkManager {
    private static final String TAG = "AdSdkManager";
    private static final AdSdkManager INSTANCE = new AdSdkManager();

    public interface ConfigCallback {
        /** On the main thread; config is null when it could not be loaded. */
        void onConfigLoaded(ServerConfig config);
    }

    /**
     * Written by the config thread and read from other threads, hence volatile. It stays null
     * until a load succeeds.
     */
    private volatile ServerConfig serverConfig;
    // failed loads per slot + unit id
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    public static AdSdkManager getInstance() {
        return INSTANCE;
    }

    /** Fetches the app's config from the server off the main thread; answers on the main thread. */
    public void loadServerConfig(Context context, final int timeoutMs, final String query, final ConfigCallback callback) {
        final AdConfig adConfig = AdManager.getInstance().getAdConfig();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerConfig loaded = null;
                try {
                    loaded = new ServerConfig(fetchConfig(adConfig, timeoutMs, query));
                    // Only a successful fetch and parse replaces the stored config. On any failure
                    // the previous config stays in place, while the callback still gets null.
                    serverConfig = loaded;
                } catch (Exception e) {
                    Logger.debug(TAG, "config load failed", e);
                }
                final ServerConfig result = loaded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onConfigLoaded(result);
                    }
                });
            }
        }, "AdSdk-config").start();
    }

    private static String fetchConfig(AdConfig adConfig, int timeoutMs, String query) throws IOException {
        if (adConfig == null || adConfig.getServerUrl() == null) throw new IOException("no server url");
        String appId = adConfig.getAppId() == null ? "" : adConfig.getAppId();
        String url = adConfig.getServerUrl() + "/config?appId=" + URLEncoder.encode(appId, "UTF-8");
        // The extra query is appended as given, without encoding, so the caller must pass it
        // already encoded.
        if (query != null && !query.isEmpty()) url += "&" + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            int status = conn.getResponseCode();
            // Any status other than 200 counts as a failure and ends up in the catch in
            // loadServerConfig.
            if (status != 200) throw new IOException("config answered " + status);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Copies the body in 4 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /** Null when no config is loaded or the slot is unknown. */
    public ServerConfig.SlotConfig getSlotConfig(String slot) {
        // Reads the volatile field once, so the null check and the lookup see the same config.
        ServerConfig config = serverConfig;
        return config == null ? null : config.getSlotConfig(slot);
    }

    /** The slot's non-bidding source of a started channel with the fewest failures (ties: config order). */
    public ServerConfig.SlotSource selectSource(Context context, String slot, Set<String> channels) {
        ServerConfig.SlotConfig slotConfig = getSlotConfig(slot);
        if (slotConfig == null) return null;
        ServerConfig.SlotSource best = null;
        int bestFailures = 0;
        for (ServerConfig.SlotSource source : slotConfig.getSources()) {
            if (source.isBidding() || !channels.contains(source.getChannel())) continue;
            int count = failureCount(slot, source);
            // A source replaces the current pick only with strictly fewer failures, so ties keep
            // the earlier source. For example, failure counts 2, 0, 0 pick the second source.
            if (best == null || count < bestFailures) {
                best = source;
                bestFailures = count;
            }
        }
        return best;
    }

    /** The slot's bidding sources of started channels; empty when none. */
    public List<ServerConfig.SlotSource> getBiddingSources(String slot, Set<String> channels) {
        List<ServerConfig.SlotSource> result = new ArrayList<>();
        ServerConfig.SlotConfig slotConfig = getSlotConfig(slot);
        // An unknown slot or a missing config gives an empty list, never null.
        if (slotConfig == null) return result;
        for (ServerConfig.SlotSource source : slotConfig.getSources()) {
            if (source.isBidding() && channels.contains(source.getChannel())) result.add(source);
        }
        return result;
    }

    /** Records a failed load of the source, so that selectSource prefers another one. */
    public void reportResult(String mediaType, String slotName, ServerConfig.SlotSource ssp, String adName, int code, String message) {
        if (ssp == null) return;
        String key = failureKey(slotName, ssp);
        // Counts start at 1 and only grow; nothing in this class resets them. merge keeps
        // concurrent reports from losing increments.
        failures.merge(key, 1, Integer::sum);
        Logger.debug(TAG, "load failed: " + mediaType + " slot " + slotName + " " + ssp.getChannel() + "/" + ssp.getUnitId()
                + " (" + adName + ") code " + code + ": " + message);
    }

    private int failureCount(String slot, ServerConfig.SlotSource source) {
        Integer count = failures.get(failureKey(slot, source));
        return count == null ? 0 : count;
    }

    private static String failureKey(String slot, ServerConfig.SlotSource source) {
        // The key holds only the slot and unit id, e.g. banner|u1. One unit id listed under two
        // channels of a slot therefore shares a count.
        return slot + "|" + source.getUnitId();
    }
}
