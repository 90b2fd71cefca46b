package ads.jsbridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mob.adsdk.adapter.AdAdapter;

import java.util.List;

import common.error.AdException;
import remote.ServerConfig;
import util.ActivityUtils;
import util.RequestIds;

/**
 * Loads and shows a native ad within its time: from the slot's source alone, or, where the slot
 * has bidding sources, from all of them, showing the highest bid (as {@code runAdFlow} does for rewards).
 */
public class NativeFlowTask implements Runnable {
    private final AdManager manager;
    private final long startTime;
    private final int millis;
    private final AdManager.NativeFlowCallback callback;
    private final Activity activity;
    private final String flag;
    private final String slot;
    private final ViewGroup container;
    private final View clickView;

    /**
     * Slot i holds a NativeAd once loaded or an AdException once failed, and null while pending.
     * The main source sits at the last index.
     */
    private Object[] results;
    private String[] slots;
    /**
     * Index of the winning source, set by callSelectBestNative, or -1 until then. It is a
     * one-element array so the helper can write it.
     */
    private final int[] maxPos = {-1};

    public NativeFlowTask(AdManager manager, long startTime, int millis, AdManager.NativeFlowCallback callback, Activity activity, String flag, String slot,
                          ViewGroup container, View clickView) {
        this.manager = manager;
        this.startTime = startTime;
        this.millis = millis;
        this.callback = callback;
        this.activity = activity;
        this.flag = flag;
        this.slot = slot;
        this.container = container;
        this.clickView = clickView;
    }

    @Override
    public void run() {
        // without a container there is nothing to show in (a caller that can be told has had -10002)
        if (container == null || !ActivityUtils.isAlive(activity)) return;
        // Counted from startTime rather than from now, so time spent before run is charged. For
        // example, startTime 1000 and millis 3000 give a deadline of 4000.
        long deadline = startTime + millis;
        List<ServerConfig.SlotSource> ssps = AdSdkManager.getInstance().getBiddingSources(slot, AdManager.getAdapters(manager).keySet());
        if (ssps == null || ssps.isEmpty()) {
            // With no bidding the main source runs alone with index -1, so all its events go
            // straight to the callback.
            AdManager.callLoadNative(manager, activity, flag, slot, container, clickView, deadline, new SourceCallback(-1), millis, startTime);
            return;
        }
        // the main source takes the last place, the bidding sources the others
        results = new Object[ssps.size() + 1];
        slots = new String[ssps.size() + 1];
        AdManager.callLoadNative(manager, activity, flag, slot, container, clickView, deadline, new SourceCallback(ssps.size()), millis, startTime);
        for (int i = 0; i < ssps.size(); i++) {
            // Each bidding source gets a fresh request id.
            AdManager.callLoadNativeTimed(manager, ssps.get(i), activity, RequestIds.create(), slot, container, clickView, deadline, new SourceCallback(i));
        }
    }

    /** One source's answers; index -1 when the slot has no bidding. */
    private class SourceCallback implements AdManager.NativeCallback {
        private final int index;
        /**
         * Kept per source, to tell a load failure from a failure after loading.
         */
        private boolean loaded;

        SourceCallback(int index) {
            this.index = index;
        }

        private boolean isShownOne() {
            // With bidding, only the winner's show, click and close reach the app.
            return callback != null && (index < 0 || maxPos[0] == index);
        }

        @Override
        public void onNativeLoaded(String adName, AdAdapter.NativeAd nativeAd) {
            loaded = true;
            if (index >= 0) {
                results[index] = nativeAd;
                slots[index] = adName;
                // Every answer reruns the selection over all results gathered so far.
                AdManager.callSelectBestNative(manager, activity, container, results, slots, maxPos, callback);
                return;
            }
            // With no bidding the ad is shown as soon as it loads.
            nativeAd.show(activity, container);
            // the flow is done, as selectBestNative tells it for a bidding winner
            if (callback != null) callback.onFlowClosed(adName);
        }

        @Override
        public void onNativeShown(String adName) {
            if (isShownOne()) callback.onFlowShown(adName);
        }

        @Override
        public void onNativeClicked(String adName) {
            if (isShownOne()) callback.onFlowClicked(adName);
        }

        @Override
        public void onNativeClosed(String adName) {
            if (isShownOne()) callback.onFlowClosed(adName);
        }

        @Override
        public void onNativeError(String adName, int code, String err) {
            // A bidding source's first error before it loaded becomes its result. Later errors
            // fall through to the winner check below.
            if (index >= 0 && results[index] == null) {
                results[index] = new AdException(code, err);
                slots[index] = adName;
                AdManager.callSelectBestNative(manager, activity, container, results, slots, maxPos, callback);
                return;
            }
            if (!isShownOne()) return;
            // An error after the load goes to onFlowError. One before the load goes to onAnyError
            // with its code.
            if (loaded) {
                callback.onFlowError(adName);
            } else {
                callback.onAnyError(adName, code, err);
            }
        }
    }
}
