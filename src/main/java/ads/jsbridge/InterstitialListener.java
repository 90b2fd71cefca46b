/*
 * Relays interstitial events to an InterstitialCallback on the UI thread, reporting each one for
 * the source first. A successful load is only reported and is not passed to the app.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import constant.AdType;
import remote.ServerConfig;

/** Hands an interstitial's events on to the app's {@link AdManager.InterstitialCallback}. */
public class InterstitialListener extends SourceListener implements AdAdapter.InterstitialAdListener {
    private final AdManager.InterstitialCallback callback;

    public InterstitialListener(AdManager manager, String placement, String slot, ServerConfig.SlotSource ssp, AdManager.InterstitialCallback callback, Activity activity) {
        super(manager, AdType.INTERSTITIAL, placement, slot, ssp, activity, null);
        this.callback = callback;
    }

    @Override
    public void onLoaded() {
        reportLoaded();
    }

    @Override
    public void onShow() {
        reportShown();
        if (callback != null) onUi(() -> callback.onInterstitialShown(placement));
    }

    @Override
    public void onClick() {
        report(1, 0, null);
        if (callback != null) onUi(() -> callback.onInterstitialClicked(placement));
    }

    @Override
    public void onClose() {
        report(5, 0, null);
        if (callback != null) onUi(() -> callback.onInterstitialClosed(placement));
    }

    @Override
    public void onError(final int code, String msg) {
        final String message = reportError(code, msg);
        // The failure has already been recorded even without a callback; only the app notification
        // is skipped.
        if (callback == null) return;
        // loaded separates a failure after a successful load from a failed load. The first is
        // passed without code or message; the second goes to onAnyError with both.
        if (loaded) {
            onUi(() -> callback.onInterstitialError(placement));
        } else {
            onUi(() -> callback.onAnyError(placement, code, message));
        }
    }
}
