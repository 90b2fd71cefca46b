/*
 * Bridges JavaScript running in a WebView to native ad calls on AdManager for banner, native,
 * rewarded video and interstitial formats. Each @JavascriptInterface entry point first checks
 * isWorking and, when the manager is not initialized, answers at once with the shared errorResult
 * through onFinish; otherwise it posts the real work to the Activity's UI thread. The banner and
 * native workers read a slot and layout options from a JSONObject, create or reuse one
 * RelativeLayout per slot, attach it under the window's content view and ask AdManager to fill it.
 * AdManager listener events become small JSONObjects sent back through JsCallback: closed and
 * onAnyError events use onFinish, and every other event uses onEvent. Loaded ads and their
 * containers live in static maps keyed by slot and shared by all bridge instances, and the destroy
 * paths clear the ad entry and detach the container together.
 */
package ads.jsbridge;

import util.DeviceUtils;
import util.ScreenUtils;
import util.StringDecoder;

import android.app.Activity;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.JsCallback;
import security.crypto.CryptoUtils;

/**
 * One instance wraps one WebView. Every method that touches views casts that WebView's context to
 * Activity, so the WebView must be built with an Activity context or those calls throw
 * ClassCastException.
 */
public class AdJsBridge {
    /**
     * Supplies the Activity for every UI-thread post, layout creation and decor-view lookup.
     */
    public final WebView webView;

    /**
     * Set by setReferer and held statically, so the last value from any bridge instance applies to
     * all of them.
     */
    public static String referer;

    public AdJsBridge(WebView view) {
        this.webView = view;
    }

    /**
     * Loaded banner handles keyed by slot. A new load for a slot destroys the handle it replaces,
     * and destroyBanner or destroyAllBannerAds remove entries.
     */
    public static final Map<String, AdManager.DownloadHandle> bannerAds = new HashMap<>(1);
    public static final Map<String, AdManager.FloatAdItem> nativeAds = new HashMap<>(1);

    /**
     * Banner containers keyed by slot. They outlive their ads, because destroyBanner only detaches
     * the layout and keeps the entry for reuse by the next load or show.
     */
    public static final Map<String, RelativeLayout> bannerLayouts = new HashMap<>(1);
    /**
     * Native containers keyed by slot. They are created with a white background and reused in the
     * same way as the banner containers.
     */
    public static final Map<String, RelativeLayout> nativeLayouts = new HashMap<>(1);

    /**
     * Single reply sent through onFinish whenever isWorking fails. The same instance goes to every
     * caller, so a receiver that changes it also changes it for later calls.
     */
    public static final JSONObject errorResult = new JSONObject();

    static {
        // Built once at class load. put throws JSONException only for values it rejects, such as
        // non-finite numbers, so the catch is only a guard.
        try {
            errorResult.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0Y,,/,"));
            // This key holds -1. The onAnyError handlers put the error code they receive under the
            // same key.
            errorResult.put(StringDecoder.decode(";/:9"), -1);
            errorResult.put(StringDecoder.decode("19++=79"), StringDecoder.decode("\u9abe\ua21f\uac54KZS"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects Base64 text with no line wraps. The text is decoded to bytes and handed to
     * CryptoUtils.decrypt, and that result goes back to JavaScript. A non-String argument throws
     * ClassCastException, and malformed Base64 throws IllegalArgumentException.
     */
    @JavascriptInterface
    public String decrypt(Object data) {
        return CryptoUtils.decrypt(Base64.decode((String) data, Base64.NO_WRAP));
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so the view removal in
     * destroyBanner is posted to the UI thread. Nothing happens when the manager is not
     * initialized.
     */
    @JavascriptInterface
    public void destroyBannerAd(final Object data) {
        if (!isWorking(data)) {
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyBanner(data);
            }
        });
    }

    /**
     * Same guard and UI-thread hand-off as destroyBannerAd, for the native slot named in data.
     */
    @JavascriptInterface
    public void destroyNativeAd(final Object data) {
        if (!isWorking(data)) {
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyNative(data);
            }
        });
    }


    /**
     * Works in three layers. The string's bytes in the platform default charset are
     * Base64-encoded, that text is passed to CryptoUtils.encrypt, and the returned bytes are
     * Base64-encoded again without wraps. decrypt reverses only the outer Base64 step before
     * handing the bytes to CryptoUtils.decrypt.
     */
    @JavascriptInterface
    public String encrypt(Object data) {
        return Base64.encodeToString(CryptoUtils.encrypt(Base64.encodeToString(((String) data).getBytes(), Base64.NO_WRAP)), Base64.NO_WRAP);
    }

    /**
     * Returns null instead of throwing when AdManager has no config yet, so JavaScript sees null
     * before initialization.
     */
    @JavascriptInterface
    public String getAppId(Object data) {
        AdConfig adConfig = AdManager.getInstance().getAdConfig();
        if (adConfig == null) {
            return null;
        }
        return adConfig.getAppId();
    }

    /**
     * The device id comes from DeviceUtils, using the WebView's context.
     */
    @JavascriptInterface
    public String getDeviceId(Object data) {
        return DeviceUtils.getDeviceId(webView.getContext());
    }

    /**
     * Follows the same null-on-missing-config rule as getAppId.
     */
    @JavascriptInterface
    public String getUserId(Object data) {
        AdConfig adConfig = AdManager.getInstance().getAdConfig();
        if (adConfig == null) {
            return null;
        }
        return adConfig.getUserId();
    }

    @JavascriptInterface
    public int getVersionCode(Object data) {
        return AdManager.getVersionCode();
    }

    @JavascriptInterface
    public String getVersionName(Object data) {
        return AdManager.getVersionName();
    }

    /**
     * Reports whether AdManager is initialized. Catching Throwable turns any failure while
     * reaching the singleton into false, so every entry point that calls this falls back to the
     * error reply and does not propagate the exception.
     */
    @JavascriptInterface
    public boolean isWorking(Object data) {
        try {
            return AdManager.getInstance().isInitialized();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requests float ads of the given width and attaches the first one to the slot's layout once
     * it loads. Every later listener event is reported to JavaScript with the event's id and a
     * decoded status value.
     */
    public final void requestNativeAd(final Activity activity, final String slot,
                                      final RelativeLayout layout,
                                      float width, final JsCallback<JSONObject> callback) {
        AdManager.getInstance().showFloat(activity, slot, width, 1, new AdManager.FloatCallback() {
            @Override
            public void onFloatLoaded(List<AdManager.FloatAdItem> adItemList) {
                // A null or empty result ends here with no callback at all, so JavaScript receives
                // neither a loaded event nor an error in that case.
                if (adItemList == null || adItemList.size() == 0) {
                    return;
                }
                // Only the first item is used, even when several are returned.
                AdManager.FloatAdItem ad = adItemList.get(0);
                ad.attachFloat(layout);
                // The new ad is stored before the old one is destroyed, so the map never points at
                // a destroyed item. A repeat load for the same slot replaces and releases the
                // previous ad.
                AdManager.FloatAdItem old = getNativeAds().put(slot, ad);
                if (old != null) old.destroy();
                // The loaded reply uses the ad's own id, while the later events use the id string
                // passed to the listener.
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), ad.getId());
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:R/=:"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // onEvent is used here because more events can follow on the same callback.
                callback.onEvent(json);
            }

            @Override
            public void onFloatShown(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[25;3"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onFloatClicked(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:K6/'"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            // Closing is a terminal event, so it goes through onFinish instead of onEvent.
            @Override
            public void onFloatClosed(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[2/+9"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }

            // Errors also finish the callback, and they add the numeric code and the message under
            // two more decoded keys.
            @Override
            public void onAnyError(String s, int errorCode, String message) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0Y,,/,"));
                    json.put(StringDecoder.decode(";/:9"), errorCode);
                    json.put(StringDecoder.decode("19++=79"), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }
        });
    }

    /**
     * Derives the banner size from the screen. Width is the screen width minus the left and right
     * margins, converted with px2dp, and height keeps a 6.4 to 1 ratio to that width.
     */
    public final void requestBannerAd(final Activity activity, final String slot, JSONArray array,
                                      RelativeLayout layout,
                                      final JsCallback<JSONObject> callback) {
        // Indices 0 and 2 are the left and right margins that placeBanner passes to setMargins,
        // and optInt yields 0 for a missing index. Example: [16, 8, 16, 0] gives a margin of 32.
        int margin = array.optInt(0) + array.optInt(2);

        float width = ScreenUtils.getScreenWidth(activity) - margin;
        width = ScreenUtils.px2dp(activity, width);

        // Example: a converted width of 320 gives a height of 50.
        float height = width / 6.4f;

        // The layout passed here is the slot's container. The loaded handle is cached only when
        // onBannerLoaded runs.
        AdManager.getInstance().showBanner(activity, slot, layout, width, height,
                new AdManager.BannerCallback() {
                    @Override
                    public void onBannerLoaded(String s, AdManager.DownloadHandle item) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put(StringDecoder.decode("5:"), s);
                            json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:R/=:"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onEvent(json);
                        item.setBannerHeight(30);
                        // Replacing the cached handle for the slot returns the previous one. That
                        // handle is destroyed, so the map holds one live banner per slot.
                        AdManager.DownloadHandle old = getBannerAds().put(slot, item);
                        if (old != null) old.destroy();
                    }

                    @Override
                    public void onBannerShown(String s) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put(StringDecoder.decode("5:"), s);
                            json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[25;3"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onEvent(json);
                    }

                    @Override
                    public void onBannerClicked(String s) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put(StringDecoder.decode("5:"), s);
                            json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:K6/'"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onEvent(json);
                    }

                    @Override
                    public void onBannerClosed(String s) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put(StringDecoder.decode("5:"), s);
                            json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[2/+9"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onFinish(json);
                    }

                    @Override
                    public void onAnyError(String s, int errorCode, String message) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put(StringDecoder.decode("5:"), s);
                            json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0Y,,/,"));
                            json.put(StringDecoder.decode(";/:9"), errorCode);
                            json.put(StringDecoder.decode("19++=79"), message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onFinish(json);
                    }
                });
    }

    /**
     * Lets JavaScript preload a banner into the slot's container without attaching it to the
     * window. placeBanner later attaches the container and skips a new request when a handle is
     * already cached.
     */
    public final void prepareBannerAd(Object data, final JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        // A missing slot key gives optString's default empty string, which then acts as an
        // ordinary map key.
        final String slot = json.optString(StringDecoder.decode(")05*U:"));
        JSONArray array = json.optJSONArray(StringDecoder.decode("1=,750+"));

        Activity activity = (Activity) webView.getContext();

        // Reusing the stored container keeps one layout per slot across repeated loads and shows.
        RelativeLayout layout = bannerLayouts.get(slot);
        if (layout == null) {
            layout = new RelativeLayout(activity);
            bannerLayouts.put(slot, layout);
        }

        requestBannerAd(activity, slot, array, layout, callback);
    }

    /**
     * The cast in prepareBannerAd requires data to be a JSONObject. The not-initialized case is
     * answered at once on the calling thread, and the rest runs on the UI thread because it
     * creates and touches views.
     */
    @JavascriptInterface
    public void loadBannerAd(final Object data, final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareBannerAd(data, callback);
            }
        });
    }

    /**
     * Preloads a native ad for the slot and creates its white container if needed. Like
     * prepareBannerAd, it does not attach the container to the window.
     */
    public final void prepareNativeAd(Object data, final JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        final String slot = json.optString(StringDecoder.decode(")05*U:"));
        // optDouble gives NaN when the key is missing or not numeric. After px2dp, this value is
        // what requestNativeAd receives as its width argument.
        float height = (float) json.optDouble(StringDecoder.decode("'5:*6"));

        Activity activity = (Activity) webView.getContext();
        RelativeLayout layout = nativeLayouts.get(slot);
        if (layout == null) {
            layout = new RelativeLayout(activity);
            layout.setBackgroundColor(Color.WHITE);
            nativeLayouts.put(slot, layout);
        }

        requestNativeAd(activity, slot, layout, ScreenUtils.px2dp(activity, height), callback);
    }

    /**
     * Same guard and UI-thread hand-off as loadBannerAd, ending in prepareNativeAd.
     */
    @JavascriptInterface
    public void loadNativeAd(final Object data, final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareNativeAd(data, callback);
            }
        });
    }

    /**
     * Destroys the slot's banner and detaches its container, but keeps the container in
     * bannerLayouts so the next placeBanner reuses it. A slot with no ad, or with no attached
     * layout, is skipped for that step.
     */
    public final void destroyBanner(Object data) {
        String slot = ((JSONObject) data).optString(StringDecoder.decode(")05*U:"));
        AdManager.DownloadHandle ad = bannerAds.get(slot);
        if (ad != null) {
            ad.destroy();
            bannerAds.remove(slot);
        }
        RelativeLayout view;
        // Removing the container from whatever parent it has covers containers that placeBanner
        // attached under the content view.
        if ((view = bannerLayouts.get(slot)) != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows a banner. It reads the slot, an alignment and a four-value margin array, reattaches
     * the slot's container under the content view at the top or bottom, and requests a banner only
     * when none is cached for the slot.
     */
    public final void placeBanner(Object data, JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        String slot = json.optString(StringDecoder.decode(")05*U:"));
        String align = json.optString(StringDecoder.decode("2=%/)*"));
        // top is true when the decoded word ends with the given text, so the full word or any
        // trailing part of it selects top. A missing key, which optString turns into an empty
        // string, also selects top because every string ends with the empty string. Any other
        // value means bottom.
        boolean top = StringDecoder.decode("*/.").endsWith(align);
        JSONArray array = json.optJSONArray(StringDecoder.decode("1=,750+"));

        Activity activity = (Activity) webView.getContext();
        RelativeLayout layout = bannerLayouts.get(slot);
        if (layout == null) {
            layout = new RelativeLayout(activity);
            bannerLayouts.put(slot, layout);
        } else if (layout.getChildCount() == 0) {
            // A container with no children shows no banner. The cached handle is dropped from the
            // map, so the check at the end sends a fresh request.
            getBannerAds().remove(slot);
        }

        // 父控件不为空
        ViewGroup parent = (ViewGroup) layout.getParent();
        // addView throws IllegalStateException for a child that already has a parent, so the
        // container is detached first. This also lets a second show move the banner between top
        // and bottom.
        if (parent != null) {
            parent.removeView(layout);
        }

        FrameLayout.LayoutParams params;
        // android.R.id.content is the FrameLayout that holds the Activity's content, which is why
        // FrameLayout.LayoutParams with a gravity apply here.
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);

        // The array order is left, top, right, bottom, in pixels, and missing entries become 0.
        params.setMargins(array.optInt(0), array.optInt(1), array.optInt(2), array.optInt(3));

        root.addView(layout, params);

        // A cached handle means the banner already sits in the reattached container. No new
        // request is made, and the callback receives no events for this call.
        AdManager.DownloadHandle ad = getBannerAds().get(slot);
        if (ad == null) {
            requestBannerAd(activity, slot, array, layout, callback);
        }
    }

    /**
     * Entry point for placeBanner, with the same initialization guard and UI-thread posting as the
     * other show methods.
     */
    @JavascriptInterface
    public void showBannerAd(final Object data, final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placeBanner(data, callback);
            }
        });
    }

    /**
     * Native counterpart of destroyBanner. It destroys and forgets the ad, detaches the container,
     * and keeps the container for reuse.
     */
    public final void destroyNative(Object data) {
        String slot = ((JSONObject) data).optString(StringDecoder.decode(")05*U:"));
        AdManager.FloatAdItem ad = nativeAds.get(slot);
        if (ad != null) {
            ad.destroy();
            nativeAds.remove(slot);
        }

        RelativeLayout view;
        if ((view = nativeLayouts.get(slot)) != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Native counterpart of placeBanner. It differs in the white container background, the
     * nativeAds map and the width it computes for the request.
     */
    public final void placeNative(Object data, JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        String slot = json.optString(StringDecoder.decode(")05*U:"));
        String align = json.optString(StringDecoder.decode("2=%/)*"));
        boolean top = StringDecoder.decode("*/.").endsWith(align);
        JSONArray array = json.optJSONArray(StringDecoder.decode("1=,750+"));

        Activity activity = (Activity) webView.getContext();
        RelativeLayout layout = nativeLayouts.get(slot);
        if (layout == null) {
            layout = new RelativeLayout(activity);
            layout.setBackgroundColor(Color.WHITE);
            nativeLayouts.put(slot, layout);
        } else if (layout.getChildCount() == 0) {
            // An empty container means no native item is attached, so the map entry is removed and
            // a new request follows below.
            getNativeAds().remove(slot);
        }

        // 父控件不为空
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) {
            parent.removeView(layout);
        }

        FrameLayout.LayoutParams params;
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);

        params.setMargins(array.optInt(0), array.optInt(1), array.optInt(2), array.optInt(3));

        root.addView(layout, params);

        AdManager.FloatAdItem ad = getNativeAds().get(slot);
        if (ad == null) {
            // The width is the screen width minus the left and right margins, converted with
            // px2dp. Example: a 1080 px screen with margins 20 and 20 passes px2dp of 1040.
            requestNativeAd(activity, slot, layout,
                    ScreenUtils.px2dp(activity, ScreenUtils.getScreenWidth(activity) - array.optInt(0) - array.optInt(2)), callback);
        }
    }

    @JavascriptInterface
    public void showNativeAd(final Object data, final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placeNative(data, callback);
            }
        });
    }

    /**
     * Shows a rewarded video for the slot through AdManager.showRewardDefault and forwards each
     * listener event to JavaScript.
     */
    public final void presentRewardVideo(Object data, final JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        String slot = json.optString(StringDecoder.decode(")05*U:"));

        AdManager.getInstance().showRewardDefault((Activity) webView.getContext(), slot, false, new AdManager.RewardCallback() {
            @Override
            public void onRewardVerified(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:R/=:"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onRewardPlayed(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0H5:9/[=;69:"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onRewardSkipped(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0H5:9/[/1.29*9"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            // Reward errors go through onEvent, unlike onAnyError below, which finishes the
            // callback.
            @Override
            public void onRewardError(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0L9'=,:"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            // Closing the video finishes the callback.
            @Override
            public void onRewardClosed(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[2/+9"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }

            @Override
            public void onRewardShown(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[25;3"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onRewardClicked(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:K6/'"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onAnyError(String s, int errorCode, String message) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0Y,,/,"));
                    json.put(StringDecoder.decode(";/:9"), errorCode);
                    json.put(StringDecoder.decode("19++=79"), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }
        });
    }

    /**
     * Guarded entry point that posts presentRewardVideo to the UI thread.
     */
    @JavascriptInterface
    public void showRewardVideoAd(final Object data,
                                  final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presentRewardVideo(data, callback);
            }
        });
    }

    /**
     * Shows an interstitial whose width is the screen width in dp minus 100, and forwards its
     * events in the same way as the other formats.
     */
    public final void presentInterstitial(Object data, final JsCallback<JSONObject> callback) {
        JSONObject json = (JSONObject) data;
        String slot = json.optString(StringDecoder.decode(")05*U:"));

        Activity activity = (Activity) webView.getContext();
        float width = ScreenUtils.getScreenWidth(activity);
        // The 100 is subtracted after conversion, so it is in dp. Example: a converted width of
        // 360 gives 260.
        width = ScreenUtils.px2dp(activity, width) - 100f;

        AdManager.getInstance().showInterstitialDefault(activity, slot, width, new AdManager.InterstitialCallback() {
            @Override
            public void onInterstitialError(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:R/=:"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onInterstitialShown(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[25;3"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            @Override
            public void onInterstitialClicked(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:K6/'"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onEvent(json);
            }

            // Close and onAnyError finish the callback. The other interstitial events, including
            // onInterstitialError, use onEvent.
            @Override
            public void onInterstitialClosed(String s) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0]:[2/+9"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }

            @Override
            public void onAnyError(String s, int errorCode, String message) {
                JSONObject json = new JSONObject();
                try {
                    json.put(StringDecoder.decode("5:"), s);
                    json.put(StringDecoder.decode("9(90*"), StringDecoder.decode("/0Y,,/,"));
                    json.put(StringDecoder.decode(";/:9"), errorCode);
                    json.put(StringDecoder.decode("19++=79"), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onFinish(json);
            }
        });
    }

    /**
     * Guarded entry point that posts presentInterstitial to the UI thread.
     */
    @JavascriptInterface
    public void showInterstitialAd(final Object data,
                                   final JsCallback<JSONObject> callback) {
        if (!isWorking(data)) {
            callback.onFinish(errorResult);
            return;
        }
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presentInterstitial(data, callback);
            }
        });
    }

    /**
     * Forwards the value to AdManager.setSelectedChannel. A null value or the text null clears the
     * channel, a String sets it, and any other type changes nothing.
     */
    @JavascriptInterface
    public void setUserId(Object data) {
        if (data == null) {
            AdManager.getInstance().setSelectedChannel(null);
            return;
        }
        String str = data.toString();
        // A value whose text form is null is treated the same as a real null.
        if ("null".equals(str)) {
            AdManager.getInstance().setSelectedChannel(null);
        } else if (data instanceof String) {
            AdManager.getInstance().setSelectedChannel(str);
        }
    }

    /**
     * A non-String argument throws ClassCastException here, and null is stored as it is.
     */
    @JavascriptInterface
    public void setReferer(Object data) {
        AdJsBridge.referer = (String) data;
    }

    /**
     * Returns the live static map, not a copy, so callers that change it change the bridge's
     * state.
     */
    public static Map<String, AdManager.DownloadHandle> getBannerAds() {
        return bannerAds;
    }

    /**
     * Returns the live static native map, with the same sharing as getBannerAds.
     */
    public static Map<String, AdManager.FloatAdItem> getNativeAds() {
        return nativeAds;
    }

    /** Destroys every banner ad and detaches its container from the window. */
    public static void destroyAllBannerAds() {
        // Every handle is destroyed before any map is cleared. The loop only reads the map while
        // iterating keySet, because removing entries inside the loop would throw
        // ConcurrentModificationException.
        for (String slot : bannerAds.keySet()) {
            AdManager.DownloadHandle ad = bannerAds.get(slot);
            if (ad != null) {
                ad.destroy();
            }
        }
        for (String slot : bannerLayouts.keySet()) {
            RelativeLayout view = bannerLayouts.get(slot);
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // Unlike destroyBanner, this also forgets the containers, so later calls create fresh
        // layouts.
        bannerAds.clear();
        bannerLayouts.clear();
    }

    /** Destroys every native ad and detaches its container from the window. */
    public static void destroyAllNativeAds() {
        // Same order as destroyAllBannerAds: destroy each item, detach each container, then clear
        // both maps.
        for (String slot : nativeAds.keySet()) {
            AdManager.FloatAdItem ad = nativeAds.get(slot);
            if (ad != null) {
                ad.destroy();
            }
        }
        for (String slot : nativeLayouts.keySet()) {
            RelativeLayout view = nativeLayouts.get(slot);
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        nativeAds.clear();
        nativeLayouts.clear();
    }
}
