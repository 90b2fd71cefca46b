/*
 * Relays a reward source's events to a SplitCallback, each on the UI thread while the activity is
 * alive. Load, show, click, close and error are also reported for the source. Expose, video
 * completion and reward reach only the callback.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import constant.AdType;
import remote.ServerConfig;

/** Hands a bidding source's reward ad and its events on to the manager's {@link AdManager.SplitCallback}. */
public class BidRewardListener extends SourceListener implements AdAdapter.RewardAdListener {
    protected final AdManager.SplitCallback callback;

    public BidRewardListener(AdManager manager, ServerConfig.SlotSource ssp, String placement, Runnable timeoutRunnable, String slot, AdManager.SplitCallback callback, Activity activity, String userId) {
        super(manager, AdType.REWARD, placement, slot, ssp, activity, timeoutRunnable);
        this.callback = callback;
    }

    @Override
    public void onLoaded(final AdAdapter.RewardAd ad) {
        // Reporting the load cancels the timeout runnable, if one was given, before the app sees
        // the ad.
        reportLoaded();
        if (callback != null) onUi(() -> callback.onReady(placement, ad));
    }

    @Override
    public void onShow() {
        reportShown();
        if (callback != null) onUi(() -> callback.onShown(placement));
    }

    @Override
    public void onExpose(final String ecpm) {
        // The exposure's ecpm string is passed through unchanged as the second argument.
        if (callback != null) onUi(() -> callback.onShownWithId(placement, ecpm));
    }

    @Override
    public void onVideoComplete() {
        // Video completion is delivered as onPaused.
        if (callback != null) onUi(() -> callback.onPaused(placement));
    }

    @Override
    public void onReward() {
        if (callback != null) onUi(() -> callback.onRewarded(placement));
    }

    @Override
    public void onClick() {
        report(1, 0, null);
        if (callback != null) onUi(() -> callback.onClicked(placement));
    }

    @Override
    public void onClose() {
        report(5, 0, null);
        if (callback != null) onUi(() -> callback.onClosed(placement));
    }

    @Override
    public void onError(final int code, String msg) {
        // The app gets the message as cleaned by reportError, not the adapter's raw text.
        final String message = reportError(code, msg);
        if (callback != null) onUi(() -> callback.onError(placement, code, message));
    }
}
