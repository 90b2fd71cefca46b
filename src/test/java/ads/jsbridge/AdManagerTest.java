/*
 * Runs AdManager against the stub mediation server and StubAdapter placeholder ads under
 * Robolectric. It checks each ad format's callback order, its refusal codes, bidding notices and
 * timeouts. Most tests first call init() from SdkTestBase, then make one show or load call with a
 * recording callback. They drive the main looper with await or idle until the expected call name
 * appears, then compare the whole recorded calls list. Error callbacks show up as
 * "onAnyError:CODE" because the recorder appends every Integer argument to the method name.
 */
package ads.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mob.adsdk.adapter.StubAdapter;
import com.mob.adsdk.widget.ContainerFragment;
import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends SdkTestBase {

    @Test
    public void initLoadsConfigAndStartsTheAdaptersItNames() {
        init();
        // Compares the whole key set, so one adapter too many or too few fails the test.
        assertEquals(new HashSet<>(Arrays.asList("stub_a", "stub_b")), manager.adapters.keySet());
    }

    @Test
    public void initFailsWithoutServerAndRetriesWhenTheNetworkChanges() throws Exception {
        // Binding port 0 makes the system pick a free port, and the socket is closed at the end of
        // the try. Unless the port is reused, nothing listens there and the init request is
        // refused quickly instead of waiting for the timeout.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AdConfig config = config("http://127.0.0.1:" + closedPort);
        manager.init(activity, config, recorder(AdManager.InitCallback.class));
        await(() -> calls.contains("onInitFailed"));
        // The manager has failed to init, so a banner request is expected to be refused with
        // -10000 rather than loaded.
        manager.showBanner(activity, "banner", container, 320, 50, recorder(AdManager.BannerCallback.class));
        await(() -> calls.contains("onAnyError:-10000"));

        // The same config object given to init is edited in place. The retry started by the
        // connectivity broadcast can reach the live server only if the manager reads this instance
        // again.
        config.setServerUrl(server.getUrl());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> AdManager.getState(manager) == 2);
    }

    @Test
    public void callsAreRefusedBeforeInitAndOffTheMainThread() throws Exception {
        manager.showSplash(activity, "splash", recorder(AdManager.SplashCallback.class));
        // Before init the refusal code is -10009, and it is recorded without idling the looper.
        assertEquals(Arrays.asList("onAnyError:-10009"), calls);

        init();
        // The call is made from a plain thread. join() makes its writes to the unsynchronized
        // calls list visible before the assert reads it.
        Thread thread = new Thread(() -> manager.showBanner(activity, "banner", container, 320, 50, recorder(AdManager.BannerCallback.class)));
        thread.start();
        thread.join();
        assertEquals(Arrays.asList("onAnyError:-10007"), calls);
    }

    @Test
    public void splashIsLoadedAndAttached() {
        init();
        manager.showSplash(activity, "splash", recorder(AdManager.SplashCallback.class));
        await(() -> calls.contains("onSplashLoaded"));
        ((AdManager.NativeViewHolder) args.get("onSplashLoaded")[1]).attach(container);
        assertNotNull(find(container, "Ad"));
    }

    @Test
    public void bannerCallbacksArriveInOrderAndEventsReachTheServer() {
        init();
        manager.showBanner(activity, "banner", container, 320, 50, recorder(AdManager.BannerCallback.class));
        await(() -> calls.contains("onBannerShown"));
        // click() idles the looper after each click, so the clicked and closed callbacks are
        // recorded before the order is checked.
        click(container, "Ad");
        click(container, "Close");
        assertEquals(Arrays.asList("onBannerLoaded", "onBannerShown", "onBannerClicked", "onBannerClosed"), calls);
        // Events reach the stub server asynchronously, so this waits for one containing "action":5
        // instead of asserting at once.
        await(() -> String.join("", server.getEvents()).contains("\"action\":5"));
    }

    @Test
    public void interstitialOfADialogSlotAsksForTheInstallDialogWhenItsActivityEnds() {
        init();
        manager.showInterstitialDefault(activity, "interstitial", 300, recorder(AdManager.InterstitialCallback.class));
        await(() -> calls.contains("onInterstitialShown"));
        // The interstitial is shown in a Dialog, so its views are searched under the latest
        // dialog's decor view, not under the container.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ad");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertEquals(Arrays.asList("onInterstitialShown", "onInterstitialClicked", "onInterstitialClosed"), calls);

        // dialogRequests is a static count shared by every test in the JVM. The test compares it
        // with the value read just before destroying the activity, not with a fixed number.
        int before = GDTAdSdk.GDTAdManager.dialogRequests;
        controller.pause().stop().destroy();
        assertEquals(before + 1, GDTAdSdk.GDTAdManager.dialogRequests);
    }

    @Test
    public void activityThatShowedNoDialogSlotAsksForNoDialog() {
        init();
        manager.showBanner(activity, "banner", container, 320, 50, recorder(AdManager.BannerCallback.class));
        await(() -> calls.contains("onBannerShown"));
        int before = GDTAdSdk.GDTAdManager.dialogRequests;
        controller.pause().stop().destroy();
        // Unchanged count: an activity that only showed a banner leads to no install-dialog
        // request when it ends.
        assertEquals(before, GDTAdSdk.GDTAdManager.dialogRequests);
    }

    @Test
    public void rewardVideoIsShownAndRewarded() {
        init();
        manager.showRewardDefault(activity, "reward", false, recorder(AdManager.RewardCallback.class));
        await(() -> calls.contains("onRewardSkipped"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        // The expected order is fixed in full. It starts with onRewardVerified and ends with
        // onRewardClosed, recorded after the dialog's Close is clicked.
        assertEquals(Arrays.asList("onRewardVerified", "onRewardShown", "onRewardError", "onRewardPlayed", "onRewardSkipped", "onRewardClosed"), calls);
        // The requesting flag must be cleared once the reward flow ends, or the next reward
        // request would be refused.
        assertFalse(manager.requesting);
    }

    @Test
    public void rewardBiddingShowsTheHighestBidAndNotifiesBoth() {
        init();
        // NOTICES is static and survives earlier tests, so it is emptied before this bid.
        StubAdapter.NOTICES.clear();
        manager.showRewardVideo(activity, "reward_bid", false, "user-1", recorder(AdManager.RewardCallback.class));
        await(() -> calls.contains("onRewardShown"));
        // Both notices carry the winning price 300: the winner b_reward is told it won at 300, and
        // the loser a_reward_bid is told the price that beat it.
        assertTrue(StubAdapter.NOTICES.containsAll(Arrays.asList("win:b_reward:300", "loss:a_reward_bid:300")));
    }

    @Test
    public void rewardRequestsAreRateLimitedAndTimeOut() {
        init();
        manager.showRewardDefault(activity, "reward_slow", false, recorder(AdManager.RewardCallback.class));
        // The first reward_slow request is still pending, so the second one at once is refused
        // with -10003.
        manager.showRewardDefault(activity, "reward_slow", false, recorder(AdManager.RewardCallback.class));
        assertEquals(Arrays.asList("onAnyError:-10003"), calls);
        // Moving the last request time 10 s back changes the refusal to -10004. The two codes
        // therefore come from separate checks: only the first depends on the time since the last
        // request.
        AdManager.setLastRequestTime(manager, System.currentTimeMillis() - 10000);
        manager.showRewardDefault(activity, "reward_slow", false, recorder(AdManager.RewardCallback.class));
        assertEquals(Arrays.asList("onAnyError:-10003", "onAnyError:-10004"), calls);

        // Advancing the looper clock by 4 s lets the first request's timeout fire. It is recorded
        // third as -10006, and requesting is cleared again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("onAnyError:-10006", calls.get(2));
        assertFalse(manager.requesting);
    }

    @Test
    public void nativeIsShownInTheContainer() {
        init();
        manager.showNativeDefault(activity, "native", container, 3000, recorder(AdManager.NativeFlowCallback.class));
        await(() -> calls.contains("onFlowShown"));
        click(container, "Ad");
        assertEquals(Arrays.asList("onFlowClosed", "onFlowShown", "onFlowClicked"), calls);
    }

    @Test
    public void nativeBiddingShowsTheHighestBidAndNotifiesBoth() {
        init();
        StubAdapter.NOTICES.clear();
        manager.showNativeDefault(activity, "native_bid", container, 3000, recorder(AdManager.NativeFlowCallback.class));
        await(() -> calls.contains("onFlowShown"));
        assertTrue(StubAdapter.NOTICES.containsAll(Arrays.asList("win:b_native:200", "loss:a_native_bid:200")));
        assertNotNull(find(container, "Ad"));
    }

    @Test
    public void nativeNeedsAContainerAndTimesOut() {
        // Before init, a null container gives -10002 and not the -10009 that showSplash gets, so
        // the container check comes before the init check.
        manager.showNativeDefault(activity, "native", null, 3000, recorder(AdManager.NativeFlowCallback.class));
        assertEquals(Arrays.asList("onAnyError:-10002"), calls);
        calls.clear();

        init();
        manager.showNativeDefault(activity, "native", null, 3000, recorder(AdManager.NativeFlowCallback.class));
        // idle() lets an error that is posted rather than called directly reach the recorder
        // before the assert.
        idle();
        assertEquals(Arrays.asList("onAnyError:-10002"), calls);

        // native_slow loads too late for the 1000 ms limit. Idling 2 s of looper time brings the
        // -10005 timeout, so the fourth argument acts as a timeout in milliseconds.
        manager.showNativeDefault(activity, "native_slow", container, 1000, recorder(AdManager.NativeFlowCallback.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("onAnyError:-10002", "onAnyError:-10005"), calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void floatAdsAreLoadedAndShown() {
        init();
        manager.showFloat(activity, "float", 100, 2, recorder(AdManager.FloatCallback.class));
        await(() -> calls.contains("onFloatLoaded"));
        // The first argument of onFloatLoaded is the loaded list; its size matches the count of 2
        // asked for.
        List<AdManager.FloatAdItem> items = (List<AdManager.FloatAdItem>) args.get("onFloatLoaded")[0];
        assertEquals(2, items.size());
        items.get(0).attachFloat(container);
        // attachFloat posts its show event to the looper, so idle() is needed before onFloatShown
        // is recorded.
        idle();
        assertEquals(Arrays.asList("onFloatLoaded", "onFloatShown"), calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void batchNativeAdsAreLoaded() {
        init();
        manager.loadBatchNative(activity, "batch", 3, recorder(AdManager.BatchCallback.class));
        await(() -> calls.contains("onBatchLoaded"));
        assertEquals(3, ((List<AdManager.NativeAdItem>) args.get("onBatchLoaded")[0]).size());
    }

    @Test
    public void fragmentShowsTheAdOrTheSlotError() {
        init();
        Fragment fragment = manager.createFragment(activity, "fragment", recorder(AdManager.FragmentCallback.class));
        // commitNow runs the transaction at once, so the fragment's view exists before it is
        // searched.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertNotNull(find(fragment.getView(), "Ad"));
        // The ":0" is the Integer argument of onFragmentShown that the recorder appends.
        assertTrue(calls.contains("onFragmentShown:0"));

        // An unknown slot still yields a fragment: a ContainerFragment whose view shows the error
        // code -10011 as text, and the callback gets the same code.
        Fragment bad = manager.createFragment(activity, "nope", recorder(AdManager.FragmentCallback.class));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bad).commitNow();
        idle();
        assertTrue(calls.contains("onAnyError:-10011"));
        assertTrue(bad instanceof ContainerFragment);
        assertNotNull(find(bad.getView(), "-10011"));
    }

    @Test
    public void channelIsSelectedAndTheFlagComesFromMetaData() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        Bundle metaData = new Bundle();
        metaData.putBoolean(AdManager.KEY_FLAG, true);
        // The meta-data is installed on the package before init, since the flag is expected to be
        // read from it during init.
        info.applicationInfo.metaData = metaData;
        shadowOf(activity.getPackageManager()).installPackage(info);
        init();
        assertTrue(manager.getAdConfig().getFlag());

        manager.setSelectedChannel("other-store");
        assertEquals("other-store", manager.getAdConfig().getChannel());
    }

    @Test
    public void slotErrorsAreTold() {
        init();
        AdManager.BannerCallback callback = recorder(AdManager.BannerCallback.class);
        manager.showBanner(activity, "nope", container, 320, 50, callback);
        manager.showBanner(activity, "splash", container, 320, 50, callback);
        manager.showBanner(activity, "banner_no_adapter", container, 320, 50, callback);
        // The three refusals arrive without idling, in call order. They cover an unknown slot, a
        // slot of another ad type, and a banner slot with no started adapter.
        assertEquals(Arrays.asList("onAnyError:-10011", "onAnyError:-10012", "onAnyError:-10013"), calls);
    }

    @Test
    public void aFailedSourceGivesWayToTheNextOne() {
        init();
        manager.showBanner(activity, "banner_failover", container, 320, 50, recorder(AdManager.BannerCallback.class));
        // The first request to banner_failover is expected to end in an error. The second one must
        // then succeed, so the manager is expected to move on to another source.
        await(() -> calls.size() == 1);
        assertTrue(calls.get(0).startsWith("onAnyError"));
        manager.showBanner(activity, "banner_failover", container, 320, 50, recorder(AdManager.BannerCallback.class));
        await(() -> calls.contains("onBannerShown"));
    }
}
