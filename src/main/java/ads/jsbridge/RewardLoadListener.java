/*
 * Clears the manager's requesting flag once the main source's load ends, either by success or by
 * final failure. A first failure before the deadline is retried once.
 */
package ads.jsbridge;

import android.app.Activity;

import com.mob.adsdk.adapter.AdAdapter;

import remote.ServerConfig;

/**
 * The main source's reward listener: a failed load is tried once more while before the deadline,
 * and the manager's request ends with the load.
 */
public class RewardLoadListener extends BidRewardListener {
    private final boolean[] first;
    private final String userId;
    private final int duration;
    private final long deadline;

    public RewardLoadListener(AdManager manager, ServerConfig.SlotSource ssp, String placement, boolean[] first, Runnable timeoutRunnable, String slot,
                              AdManager.SplitCallback callback, Activity activity, String userId, int duration, long deadline) {
        super(manager, ssp, placement, timeoutRunnable, slot, callback, activity, userId);
        this.first = first;
        this.userId = userId;
        this.duration = duration;
        this.deadline = deadline;
    }

    @Override
    public void onLoaded(AdAdapter.RewardAd ad) {
        // The flag is cleared before the ad is handed on to the callback.
        AdManager.setRequesting(manager, false);
        super.onLoaded(ad);
    }

    @Override
    public void onError(int code, String msg) {
        // Unlike the native retry, this does not check a timeout flag. A retry leaves requesting
        // set, because the load is still under way, and it reuses the original deadline.
        if (!loaded && first[0] && System.currentTimeMillis() < deadline) {
            first[0] = false;
            reportError(code, msg);
            AdManager.callLoadReward(manager, activity, placement, slot, userId, callback, duration, deadline);
            return;
        }
        AdManager.setRequesting(manager, false);
        super.onError(code, msg);
    }
}
