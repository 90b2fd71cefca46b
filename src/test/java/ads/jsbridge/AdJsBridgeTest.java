/*
 * Robolectric tests of the page bridge. A JsCallback collects each event's EVENT value and each
 * final result, and every test asserts on those lists. One test checks that ad calls made before
 * init finish at once with the shared error result. The others run init first, then check the app
 * facts, the encryption round trip, and the load, show and destroy paths for banner, native,
 * reward and interstitial ads.
 */
package ads.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import callback.JsCallback;

/**
 * Robolectric lets the WebView, secure settings, Base64 and dialogs the bridge uses run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJsBridgeTest extends SdkTestBase {
    // the page's keys and values, as the bridge names them
    private static final String SLOT = ")05*U:";
    private static final String EVENT = "9(90*";
    private static final String CODE = ";/:9";
    private static final String LOADED = "/0]:R/=:";
    private static final String SHOWN = "/0]:[25;3";
    private static final String CLOSED = "/0]:[2/+9";

    private AdJsBridge bridge;
    /**
     * Kept in arrival order, so the tests can check that LOADED comes before SHOWN; finished is
     * never cleared within a test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> finished = new ArrayList<>();
    private final JsCallback<JSONObject> page = new JsCallback<JSONObject>() {
        @Override
        public void onEvent(JSONObject data) {
            events.add(data.optString(EVENT));
        }

        @Override
        public void onFinish(JSONObject data) {
            finished.add(data);
        }
    };

    @Before
    public void createBridge() {
        WebView webView = new WebView(activity);
        bridge = new AdJsBridge(webView);
        // The banner and native maps are static on AdJsBridge, so they are emptied before each
        // test to keep one test's ads out of the next.
        AdJsBridge.destroyAllBannerAds();
        AdJsBridge.destroyAllNativeAds();
    }

    private static JSONObject slot(String name) throws Exception {
        // The name goes under SLOT; the other two fields are the same for every request.
        return new JSONObject().put(SLOT, name).put("1=,750+", new JSONArray("[8, 8, 8, 8]")).put("2=%/)*", "*/.");
    }

    @Test
    public void beforeInitEveryAdCallAnswersTheErrorResult() throws Exception {
        // Before init the bridge is not working, and each of the three ad calls answers through
        // onFinish at once.
        assertTrue(!bridge.isWorking(null));
        bridge.loadBannerAd(slot("banner"), page);
        bridge.showNativeAd(slot("float"), page);
        bridge.showRewardVideoAd(slot("reward"), page);
        assertEquals(3, finished.size());
        // The first answer is the shared errorResult object itself, and its CODE is -1.
        assertSame(AdJsBridge.errorResult, finished.get(0));
        assertEquals(-1, AdJsBridge.errorResult.getInt(CODE));
        assertNull(bridge.getAppId(null));
    }

    @Test
    public void pageDataIsEncryptedAndTheAppIsDescribed() {
        init();
        String sealed = bridge.encrypt("héllo page");
        // decrypt of encrypt's output gives back the Base64 (NO_WRAP) of the text's bytes rather
        // than the text itself.
        assertEquals(Base64.encodeToString("héllo page".getBytes(), Base64.NO_WRAP), bridge.decrypt(sealed));
        assertEquals("demo-app", bridge.getAppId(null));
        assertEquals("user-1", bridge.getUserId(null));
        assertEquals(AdManager.getVersionCode(), bridge.getVersionCode(null));
        assertEquals(AdManager.getVersionName(), bridge.getVersionName(null));
        // ANDROID_ID is written first so that getDeviceId has a known value to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", bridge.getDeviceId(null));
        assertTrue(bridge.isWorking(null));

        // The value passed to setUserId is read back as the AdConfig's channel.
        bridge.setUserId("page-store");
        assertEquals("page-store", manager.getAdConfig().getChannel());
        bridge.setReferer("https://example.test/page");
        assertEquals("https://example.test/page", AdJsBridge.referer);
    }

    @Test
    public void bannerIsLoadedPlacedAndDestroyed() throws Exception {
        init();
        bridge.loadBannerAd(slot("banner"), page);
        // Events arrive asynchronously, so the test waits for SHOWN before checking the first
        // event.
        await(() -> events.contains(SHOWN));
        assertEquals(LOADED, events.get(0));
        assertEquals(1, AdJsBridge.getBannerAds().size());

        bridge.showBannerAd(slot("banner"), page);
        idle();
        assertNotNull(AdJsBridge.bannerLayouts.get("banner").getParent());
        bridge.destroyBannerAd(slot("banner"));
        idle();
        assertTrue(AdJsBridge.getBannerAds().isEmpty());
        // Destroy removes the banner ad and detaches its layout, but the layout stays in
        // bannerLayouts under its slot name.
        assertNull(AdJsBridge.bannerLayouts.get("banner").getParent());

        // Showing again after a destroy, with no new load, still ends with one banner ad.
        bridge.showBannerAd(slot("banner"), page);
        await(() -> AdJsBridge.getBannerAds().size() == 1);
        AdJsBridge.destroyAllBannerAds();
        assertTrue(AdJsBridge.bannerLayouts.isEmpty());
    }

    @Test
    public void nativeAdIsShownAndDestroyed() throws Exception {
        init();
        bridge.showNativeAd(slot("float"), page);
        await(() -> events.contains(SHOWN));
        assertEquals(LOADED, events.get(0));
        assertNotNull(AdJsBridge.nativeLayouts.get("float").getParent());
        bridge.destroyNativeAd(slot("float"));
        idle();
        assertTrue(AdJsBridge.getNativeAds().isEmpty());

        // loadNativeAd is given one extra numeric field on top of the slot's fields.
        bridge.loadNativeAd(slot("float").put("'5:*6", 200), page);
        await(() -> AdJsBridge.getNativeAds().size() == 1);
        AdJsBridge.destroyAllNativeAds();
        assertTrue(AdJsBridge.nativeLayouts.isEmpty());
    }

    @Test
    public void rewardAndInterstitialEndWithTheirClose() throws Exception {
        init();
        bridge.showRewardVideoAd(slot("reward"), page);
        await(() -> events.contains(SHOWN));
        // The ad shows in a dialog; the Close click on the latest dialog ends the call with
        // CLOSED.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertEquals(CLOSED, finished.get(0).optString(EVENT));

        // events is cleared so the next wait needs the interstitial's own SHOWN; finished is not
        // cleared, so the interstitial's answer is at index 1.
        events.clear();
        bridge.showInterstitialAd(slot("interstitial"), page);
        await(() -> events.contains(SHOWN));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertEquals(CLOSED, finished.get(1).optString(EVENT));
    }
}
