/*
 * Passes a loaded splash to the SplashCallback on the UI thread. Show, click and close are only
 * reported. An error reaches the app in one of two ways, depending on whether the splash had
 * loaded.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import constant.AdType;
import remote.ServerConfig;

/** Hands a splash ad to the app's {@link AdManager.SplashCallback}; its show, click and close are reported. */
public class SplashListener extends SourceListener implements AdAdapter.SplashAdListener {
    private final AdManager.SplashCallback callback;

    public SplashListener(AdManager manager, String placement, String slot, ServerConfig.SlotSource ssp, Activity activity, AdManager.SplashCallback callback) {
        super(manager, AdType.SPLASH, placement, slot, ssp, activity, null);
        this.callback = callback;
    }

    @Override
    public void onLoaded(final AdManager.NativeViewHolder holder) {
        reportLoaded();
        // The callback is called without a null check, so a SplashListener needs a non-null
        // callback.
        onUi(() -> callback.onSplashLoaded(placement, holder));
    }

    @Override
    public void onShow() {
        reportShown();
    }

    @Override
    public void onClick() {
        report(1, 0, null);
    }

    @Override
    public void onClose() {
        report(5, 0, null);
    }

    @Override
    public void onError(final int code, String msg) {
        final String message = reportError(code, msg);
        // After a load, only the code is passed; before it, the cleaned message is passed as well.
        if (loaded) {
            onUi(() -> callback.onSplashError(placement, code));
        } else {
            onUi(() -> callback.onAnyError(placement, code, message));
        }
    }
}
