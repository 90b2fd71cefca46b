package ads.jsbridge;

import android.app.Activity;

import java.util.Set;

import manager.EventReporter;
import remote.ServerConfig;
import util.ActivityUtils;

/** What the listeners of one source's load share: its reports, the timeout and the app's thread. */
abstract class SourceListener {
    protected final AdManager manager;
    protected final String adType;
    protected final String placement;
    protected final String slot;
    protected final ServerConfig.SlotSource ssp;
    protected final Activity activity;
    protected final Runnable timeoutRunnable;
    /**
     * Set by reportLoaded. Subclasses use it to tell a load failure from a later one.
     */
    protected boolean loaded;

    SourceListener(AdManager manager, String adType, String placement, String slot, ServerConfig.SlotSource ssp, Activity activity, Runnable timeoutRunnable) {
        this.manager = manager;
        this.adType = adType;
        this.placement = placement;
        this.slot = slot;
        this.ssp = ssp;
        this.activity = activity;
        this.timeoutRunnable = timeoutRunnable;
    }

    /** Reports an event of this source (1 click, 2 show, 4 error, 5 close, 6 loaded). */
    protected final void report(int action, int code, String msg) {
        // ssp must not be null, since every report reads its channel and unit id.
        EventReporter.getInstance().report(placement, adType, slot, ssp.getChannel(), ssp.getUnitId(), action, code, msg);
    }

    protected final void reportLoaded() {
        loaded = true;
        // Cancelled on load so the timeout cannot fire for an ad that has loaded.
        cancelTimeout();
        report(6, 0, null);
    }

    /** Reports a show, and keeps the activity when its slot is a dialog slot. */
    protected final void reportShown() {
        report(2, 0, null);
        Set<String> dialogSlots = AdSdkManager.getInstance().getServerConfig().getDialogSlots();
        // With no dialog slots configured, no activity is kept.
        if (dialogSlots != null && dialogSlots.contains(slot)) {
            AdManager.getActivities(manager).add(activity);
        }
    }

    /** Reports a failure of this source; answers the message to hand on to the app. */
    protected final String reportError(int code, String msg) {
        // Cancelled first so the timeout does not also fire for this failure.
        cancelTimeout();
        AdManager.callReportAdapterResult(manager, adType, slot, ssp, placement, code, msg);
        report(4, code, msg);
        // The raw message goes into the report, and the cleaned one is returned for the app.
        return AdManager.callCleanText(manager, msg);
    }

    protected final void cancelTimeout() {
        // The runnable is null for banner, interstitial and splash loads, which have no timeout.
        if (timeoutRunnable != null) AdManager.getHandler(manager).removeCallbacks(timeoutRunnable);
    }

    /** Runs on the app's thread while the activity is alive. */
    protected final void onUi(Runnable runnable) {
        // Dropped when the activity is no longer alive. runOnUiThread runs the runnable at once
        // when already on the UI thread.
        if (ActivityUtils.isAlive(activity)) activity.runOnUiThread(runnable);
    }
}
