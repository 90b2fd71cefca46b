/*
 * Builds a screen with a banner strip above a WebView, offers an AdJsBridge object to the page's
 * JavaScript, and starts the ad manager with a config whose server address comes from the
 * launching intent. A 320 by 50 banner is requested in the strip only after init reports success.
 * Every SDK callback is printed with an [example] prefix.
 */
package example;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ads.jsbridge.AdConfig;
import ads.jsbridge.AdJsBridge;
import ads.jsbridge.AdManager;

/** An app's screen: starts the SDK against the server its intent names, shows a banner and offers the SDK to its page. */
public class ExampleActivity extends FragmentActivity {
    /**
     * Intent extra key read in onCreate. ExampleRun sets it to the stub server's address; a launch
     * without it leaves the config's server URL null.
     */
    public static final String EXTRA_SERVER_URL = "serverUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout bannerContainer = new FrameLayout(this);
        final WebView webView = new WebView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the strip spans the width and takes only
        // the banner's height. The WebView's zero height with weight 1 gives it all the remaining
        // space.
        root.addView(bannerContainer, new LinearLayout.LayoutParams(-1, -2));
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        final AdJsBridge bridge = new AdJsBridge(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled for the page to reach the bridge, which the page sees under
        // the global name AdJsBridge.
        webView.addJavascriptInterface(bridge, "AdJsBridge");

        AdConfig config = new AdConfig().setAppId("demo-app").setUserId("example-user").setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
        AdManager.getInstance().init(this, config, new AdManager.InitCallback() {
            @Override
            public void onSuccess() {
                print("init: onSuccess; the page's bridge: isWorking=" + bridge.isWorking(null) + " appId=" + bridge.getAppId(null));
                // The banner is requested only from this success path. A failed init prints a line
                // and shows nothing.
                showBanner(bannerContainer);
            }

            @Override
            public void onInitFailed() {
                print("init: onInitFailed");
            }
        });
    }

    private void showBanner(ViewGroup container) {
        AdManager.getInstance().showBanner(this, "banner", container, 320, 50, new AdManager.BannerCallback() {
            @Override
            public void onBannerLoaded(String adName, AdManager.DownloadHandle handle) {
                print("banner: onBannerLoaded " + adName);
            }

            @Override
            public void onBannerShown(String adName) {
                print("banner: onBannerShown " + adName);
            }

            @Override
            public void onBannerClicked(String adName) {
                print("banner: onBannerClicked " + adName);
            }

            @Override
            public void onBannerClosed(String adName) {
                print("banner: onBannerClosed " + adName);
            }

            @Override
            public void onAnyError(String adName, int code, String message) {
                print("banner: onAnyError " + code + " " + message);
            }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
