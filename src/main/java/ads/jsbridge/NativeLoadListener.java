/*
 * Adds a single retry to the native listener. An error that comes before the load and before the
 * deadline starts a fresh load of the same slot instead of reaching the app. Any later error
 * follows the normal path.
 */
package ads.jsbridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import remote.ServerConfig;

/** The main source's native listener: a failed load is tried once more while before the deadline. */
public class NativeLoadListener extends BidNativeListener {
    private final boolean[] first;
    private final int millis;
    private final long startTime;
    private final ViewGroup container;
    private final View clickArea;
    private final long deadline;

    public NativeLoadListener(AdManager manager, ServerConfig.SlotSource ssp, boolean[] first, String placement, String slot, boolean[] timeout, Runnable timeoutRunnable,
                              AdManager.NativeCallback callback, Activity activity, int millis, long startTime, ViewGroup container, View clickArea, long deadline) {
        super(manager, ssp, placement, slot, timeout, timeoutRunnable, callback, activity);
        this.first = first;
        this.millis = millis;
        this.startTime = startTime;
        this.container = container;
        this.clickArea = clickArea;
        this.deadline = deadline;
    }

    @Override
    public void onError(int code, String msg) {
        // All four conditions must hold: no timeout yet, nothing loaded, the shared first flag
        // still set, and time left. Clearing first before the retry keeps any listener sharing
        // that array from retrying again. The retry keeps the original deadline and callback.
        if (!timeout[0] && !loaded && first[0] && System.currentTimeMillis() < deadline) {
            first[0] = false;
            reportError(code, msg);
            AdManager.callLoadNative(manager, activity, placement, slot, container, clickArea, deadline, callback, millis, startTime);
            return;
        }
        super.onError(code, msg);
    }
}
