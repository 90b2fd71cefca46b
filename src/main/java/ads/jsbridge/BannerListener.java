/*
 * Relays banner events from an adapter to the app. Each event is first reported for this source.
 * The matching BannerCallback method then runs on the activity's UI thread, if a callback was
 * given and the activity is still alive.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import constant.AdType;
import remote.ServerConfig;

/** Hands a banner's events on to the app's {@link AdManager.BannerCallback}. */
public class BannerListener extends SourceListener implements AdAdapter.BannerAdListener {
    private final AdManager.BannerCallback callback;

    public BannerListener(AdManager manager, String placement, String slot, ServerConfig.SlotSource ssp, Activity activity, AdManager.BannerCallback callback) {
        // No timeout runnable is passed, so cancelling the timeout does nothing for banners.
        super(manager, AdType.BANNER, placement, slot, ssp, activity, null);
        this.callback = callback;
    }

    @Override
    public void onLoaded(final AdManager.DownloadHandle handle) {
        reportLoaded();
        if (callback != null) onUi(() -> callback.onBannerLoaded(placement, handle));
    }

    @Override
    public void onShow() {
        reportShown();
        if (callback != null) onUi(() -> callback.onBannerShown(placement));
    }

    @Override
    public void onClick() {
        report(1, 0, null);
        if (callback != null) onUi(() -> callback.onBannerClicked(placement));
    }

    @Override
    public void onClose() {
        report(5, 0, null);
        if (callback != null) onUi(() -> callback.onBannerClosed(placement));
    }

    @Override
    public void onError(final int code, String msg) {
        // reportError cancels any timeout, records the failure and reports action 4 before the
        // cleaned message is handed on.
        final String message = reportError(code, msg);
        if (callback != null) onUi(() -> callback.onAnyError(placement, code, message));
    }
}
