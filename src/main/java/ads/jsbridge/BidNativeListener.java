/*
 * Relays native ad events to a NativeCallback on the UI thread after reporting each one. The
 * timeout array is a one-element flag shared with whatever enforces the deadline. Once it is true,
 * late load results and errors are dropped, while show, click and close still pass.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import constant.AdType;
import remote.ServerConfig;

/** Hands a native source's ad and its events on to a {@link AdManager.NativeCallback}; nothing after its timeout. */
public class BidNativeListener extends SourceListener implements AdAdapter.NativeAdListener {
    /**
     * Protected so that NativeLoadListener can test the same flag before it retries.
     */
    protected final boolean[] timeout;
    protected final AdManager.NativeCallback callback;

    public BidNativeListener(AdManager manager, ServerConfig.SlotSource ssp, String placement, String slot, boolean[] timeout, Runnable timeoutRunnable,
                             AdManager.NativeCallback callback, Activity activity) {
        super(manager, AdType.NATIVE, placement, slot, ssp, activity, timeoutRunnable);
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public void onLoaded(final AdAdapter.NativeAd ad) {
        // A load that arrives after the timeout is neither reported nor handed on, and it does not
        // cancel the timeout runnable.
        if (timeout[0]) return;
        reportLoaded();
        if (callback != null) onUi(() -> callback.onNativeLoaded(placement, ad));
    }

    @Override
    public void onShow() {
        reportShown();
        if (callback != null) onUi(() -> callback.onNativeShown(placement));
    }

    @Override
    public void onClick() {
        report(1, 0, null);
        if (callback != null) onUi(() -> callback.onNativeClicked(placement));
    }

    @Override
    public void onClose() {
        report(5, 0, null);
        if (callback != null) onUi(() -> callback.onNativeClosed(placement));
    }

    @Override
    public void onError(final int code, String msg) {
        if (timeout[0]) return;
        final String message = reportError(code, msg);
        if (callback != null) onUi(() -> callback.onNativeError(placement, code, message));
    }
}
