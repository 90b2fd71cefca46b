/*
 * Coordinates ad requests across channel adapters. init loads a native library, sets up image and
 * WebView options, then ensureInitialized fetches server config through AdSdkManager and
 * initializes each channel's AdAdapter, keeping the ones that succeed in adapters, keyed by
 * channel name. Entry methods such as showSplash, showBanner and showRewardVideo go through
 * guardAndRun. It rejects a call when config is missing, the manager is disabled or the thread is
 * not the main one, and otherwise runs the call once init succeeds. Loads resolve a slot to a
 * SlotSource, call that channel's adapter and wrap the caller's callback in a listener; bidding
 * flows fill a shared results array and pick the highest price once every entry is set.
 */
package ads.jsbridge;

import util.ActivityUtils;
import util.AppInfo;
import util.Checks;
import util.Prefs;
import util.RequestIds;
import util.StringCodec;
import log.Logger;
import manager.AdapterRegistry;
import manager.EventReporter;
import manager.NativeLoader;
import remote.ServerConfig;
import constant.AdType;
import constant.Channels;
import common.error.AdException;
import common.network.NetworkMonitor;
import common.network.NetworkType;
import listener.NetworkListener;
import stats.UsageTracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.mob.adsdk.adapter.AdAdapter;
import com.mob.adsdk.widget.ContainerFragment;
import com.qq.e.ads.dfa.GDTAppDialogClickListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * All request and init state lives in instance fields, so callers that use getInstance share one
 * set of adapters, one init state machine and one reward throttle.
 */
public class AdManager {


    public static String getVersionName() {
        return "";
    }

    public static int getVersionCode() {
        return 147;
    }

    /**
     * Log tag used by every Logger call in this class and returned by getTag.
     */
    public static final String TAG = StringCodec.decode("");

    /**
     * Init state machine driven by ensureInitialized. NONE moves to INITING when a config fetch
     * starts. INITING moves to INIT_OK when a non-null config arrives, or back to NONE when it is
     * null, so a later call can retry.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_INITING = 1;
    private static final int STATE_INIT_OK = 2;

    /**
     * Holds one of the three STATE_ constants. Being volatile, each write is visible to threads
     * that read it later, such as the network listener and showFragment.
     */
    public volatile int state = STATE_NONE;
    /**
     * Callbacks that arrived while a config fetch was in flight; the fetch result notifies every
     * entry once and then clears the list.
     */
    public final List<InitCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Set at the very start of init, before the native library load that can disable the manager,
     * so isInitialized reports true even after that failure.
     */
    public boolean initialized;
    public AdConfig config;
    /**
     * Turned off only when the native library load in init throws UnsatisfiedLinkError;
     * guardAndRun then answers each request with -10008 instead of running it.
     */
    public boolean enabled = true;

    /**
     * Reward throttle state used by runAdFlow. lastRequestTime is the wall-clock time of the last
     * accepted reward request. requesting stays true until a resolve failure, a timeout runnable
     * or setRequesting clears it.
     */
    public long lastRequestTime = 0;
    public boolean requesting = false;

    /**
     * Manifest meta-data key read by restoreSavedFlag, and the preference key read by
     * readStoredChannel.
     */
    public static final String KEY_FLAG = StringCodec.decode("");
    public static final String KEY_CHANNEL = StringCodec.decode("");


    /**
     * Only channels whose adapter reported init success are present. resolveSlot and
     * getBiddingSources receive keySet, so source selection is limited to ready channels, and
     * every later adapters.get uses a channel that came from that set.
     */
    public final Map<String, AdAdapter> adapters = new ConcurrentHashMap<>();
    /**
     * Activities are removed from this set in the destroyed callback that
     * registerActivityCallbacks installs; other classes reach the set through getActivities.
     */
    public final Set<Activity> activities = new HashSet<>();
    /**
     * Created in init with the no-argument Handler constructor, so it is bound to the Looper of
     * the thread that called init; every reward and native timeout is posted here.
     */
    public Handler handler;


    /**
     * ensureInitialized gives each registered callback exactly one of these, once the pending
     * config fetch finishes, or onSuccess at once if init already completed.
     */
    public interface InitCallback {
        void onSuccess();

        void onInitFailed();
    }

    /**
     * Base for most request callbacks. guardAndRun reports rejections here with codes -10000,
     * -10007, -10008 and -10009, passing the request id it was given, which may be null.
     */
    public interface ErrorCallback {
        void onAnyError(String adName, int code, String message);


    }


    public interface SplashCallback extends ErrorCallback {
        void onSplashLoaded(String adName, NativeViewHolder ad);

        void onSplashError(String adName, int code);

    }

    /**
     * Handle given to onSplashLoaded; attach places the ad's view into the caller's container.
     */
    public interface NativeViewHolder {
        void attach(ViewGroup container);

        String getId();
    }


    public interface BannerCallback extends ErrorCallback {
        void onBannerLoaded(String adName, DownloadHandle banner);

        void onBannerShown(String adName);

        void onBannerClicked(String adName);

        void onBannerClosed(String adName);
    }

    /**
     * Handle given to onBannerLoaded; destroy releases the banner.
     */
    public interface DownloadHandle {
        void setBannerHeight(int height);

        void destroy();
    }

    public interface FloatCallback extends ErrorCallback {
        void onFloatLoaded(List<AdManager.FloatAdItem> ads);


        void onFloatShown(String adName);

        void onFloatClicked(String adName);

        void onFloatClosed(String adName);
    }

    /**
     * Items delivered in one onFloatLoaded list; loadBatchFloat itself destroys them when the
     * activity is gone by the time all loads finish.
     */
    public interface FloatAdItem {
        void attachFloat(ViewGroup container);
        String getId();
        void destroy();
    }


    public interface InterstitialCallback extends ErrorCallback {
        void onInterstitialShown(String adName);

        void onInterstitialClicked(String adName);

        void onInterstitialClosed(String adName);

        void onInterstitialError(String adName);


    }


    /**
     * Does not extend ErrorCallback, so load failures, resolve failures and the -10005 timeouts of
     * loadNative and loadNativeTimed all arrive through onNativeError.
     */
    public interface NativeCallback {
        void onNativeShown(String adName);

        void onNativeClicked(String adName);

        void onNativeLoaded(String adName, AdAdapter.NativeAd ad);

        void onNativeError(String adName, int code, String err);

        void onNativeClosed(String adName);

    }

    public interface NativeFlowCallback extends ErrorCallback {

        void onFlowShown(String adName);

        void onFlowClicked(String adName);

        void onFlowClosed(String adName);

        void onFlowError(String adName);

    }

    /**
     * Items delivered through onBatchLoaded; loadBatchInt destroys them itself when the activity
     * is no longer alive once every group has answered.
     */
    public interface NativeAdItem {
        void attachItem(ViewGroup container);

        void destroy();

        /**
         * 暂停视频播放
         */
        void pauseVideo();

        /**
         * 恢复视频播放
         */
        void resumeVideo();

        String getId();


    }

    /**
     * Per-load callback used between loadReward or loadRewardTimed and runAdFlow. runAdFlow maps
     * it onto RewardCallback: onReady leads to onRewardVerified, onShownWithId to onRewardError,
     * onRewarded to onRewardSkipped and onPaused to onRewardPlayed.
     */
    public interface SplitCallback {
        void onReady(String flag, AdAdapter.RewardAd ad);

        void onShown(String flag);

        void onShownWithId(String flag, String ecpm);

        void onRewarded(String flag);

        void onClicked(String flag);

        void onClosed(String flag);

        void onPaused(String flag);

        void onError(String flag, int code, String err);
    }


    public interface RewardCallback extends ErrorCallback {
        void onRewardVerified(String flag);

        void onRewardShown(String flag);

        void onRewardError(String s);

        void onRewardSkipped(String flag);

        void onRewardClicked(String flag);

        void onRewardClosed(String flag);

        void onRewardPlayed(String flag);

    }

    public interface BatchCallback extends ErrorCallback {
        void onBatchLoaded(List<AdManager.NativeAdItem> ads);

        void onBatchShown(String adName);

        void onBatchClicked(String adName);

        void onBatchClosed(String adName);

        void onBatchRewarded(String adName);

        void onBatchSkipped(String adName);

        void onBatchError(String adName);

    }

    /**
     * Each event carries an int taken from the adapter's FragmentListener callback next to the ad
     * name.
     */
    public interface FragmentCallback extends ErrorCallback {

        void onFragmentShown(String adName, int millis);

        void onFragmentClicked(String adName, int millis);


        void onFragmentClosed(String adName, int millis);

        void onFragmentRewarded(String adName, int millis);

        void onFragmentSkipped(String adName, int millis);

        void onFragmentProgress(String adName, int percent, int millis);

    }


    /**
     * Must be called on a thread with a Looper, because the Handler created below binds to the
     * caller's Looper. The steps run in a fixed order: config storage, native library load,
     * reporter config, image loader, optional WebView suffix, config fetch, reporter start, and
     * finally network monitoring.
     */
    public void init(Context context, final AdConfig config, final InitCallback callback) {
        // Debug configs log at DEBUG level; all others log only errors.
        Logger.setLevel(config.isDebug() ? Log.DEBUG : Log.ERROR);
        Checks.requireNonNull(context, StringCodec.decode(""));
        Checks.requireNonNull(config, StringCodec.decode(""));
        initialized = true;
        handler = new Handler();
        final Context applicationContext = context.getApplicationContext();
        // Applied before the config is stored, so a manifest meta-data value overrides the
        // customCloseWarn value the caller built.
        restoreSavedFlag(applicationContext, config);
        this.config = config;
        // The FileProvider check only writes log lines, so it runs only in debug builds.
        if (config.isDebug()) checkFileProviders(applicationContext);
        try {
            NativeLoader.getInstance().load(applicationContext, this.config);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.error(TAG, StringCodec.decode(""));
            enabled = false;
            return;
        }
        EventReporter.getInstance().setConfig(this.config);
        configureImageLoader(applicationContext);
        // The WebView data directory suffix is set only when the config enables isImageFinalWebp.
        if (this.config.isImageFinalWebp()) {
            configureWebView(applicationContext);
        }
        // Starts the server config fetch; the caller's callback is queued in pendingCallbacks, or
        // called at once if init already finished.
        ensureInitialized(applicationContext, callback);
        EventReporter.getInstance().start(applicationContext);
        NetworkMonitor.registerReceiver(applicationContext);
        // Retries init when the network changes after a failed or never-started fetch. guardAndRun
        // is called with null runnables and a null callback, so it only starts ensureInitialized,
        // and it does nothing when the change is delivered off the main thread.
        NetworkMonitor.addListener(new NetworkListener() {
            @Override
            public void onNetworkLost(Context context) {

            }

            @Override
            public void onNetworkChanged(Context context, NetworkType networkType) {
                if (state == STATE_NONE) guardAndRun(context, null, null, null, null);
            }

        });
    }

    /**
     * Asks FileProvider for URIs of a path under external cache and one under external files,
     * using an authority built from the package name. getUriForFile throws when no provider path
     * covers the file; that is caught and leaves the URI null, which is then logged as an error.
     * Nothing is thrown to the caller.
     */
    public final void checkFileProviders(Context context) {
        String packageName = context.getPackageName();
        File fileCache = new File(context.getExternalCacheDir() + StringCodec.decode(""));
        Uri uriCache = null;
        try {
            uriCache = FileProvider.getUriForFile(context, packageName + StringCodec.decode(""), fileCache);
            Logger.debug(TAG, StringCodec.decode("") + uriCache);
        } catch (Exception e) {

        }
        if (uriCache == null || !uriCache.toString().endsWith(StringCodec.decode(""))) {
            Logger.error(TAG, StringCodec.decode(""));
        }

        File fileFiles = new File(context.getExternalFilesDir(null) + StringCodec.decode(""));
        Uri uriFiles = null;
        try {
            uriFiles = FileProvider.getUriForFile(context, packageName + StringCodec.decode(""), fileFiles);
            Logger.debug(TAG, StringCodec.decode("") + uriFiles);
        } catch (Exception e) {

        }
        // && binds tighter than ||, so an error is logged when the URI is null, or when it ends
        // with neither of the two accepted suffixes.
        if (uriFiles == null || !uriFiles.toString().endsWith(StringCodec.decode("")) && !uriFiles.toString().endsWith(StringCodec.decode(""))) {
            Logger.error(TAG, StringCodec.decode(""));
        }

    }

    /**
     * Configures the process-wide ImageLoader singleton: a disk cache of 50 * 1024 * 1024 =
     * 52,428,800 bytes with hashed file names, LIFO order so the newest requests load first, one
     * cached size per image in memory, and memory plus disk caching by default.
     */
    public final void configureImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        builder.diskCacheSize(50 * 1024 * 1024);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build());
        L.writeLogs(false);
        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * From Android P on, WebView refuses to share one data directory between processes. A
     * secondary process, one whose name differs from the package name, therefore gets its process
     * name as suffix. setDataDirectorySuffix throws if WebView was already used in this process;
     * that case is caught and only logged.
     */
    public final void configureWebView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = AppInfo.getProcessName(context);
            if (!context.getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Throwable t) {
                    Logger.error(TAG, StringCodec.decode("") + t.getMessage());
                }
            }
        }
    }


    public AdConfig getAdConfig() {
        return config;
    }


    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports the adapter result once as given. For mediation channels with code 6000 it also
     * reports a second time with the number that follows the first full-width colon. For example,
     * a message ending in "：40020" is reported with 6000 and then with 40020. A tail that does not
     * parse as an int leaves only the first report.
     */
    public final void reportAdapterResult(String mediaType, String slotName, ServerConfig.SlotSource ssp, String adName, int code, String message) {
        AdSdkManager.getInstance().reportResult(mediaType, slotName, ssp, adName, code, message);
        if (ssp.getChannel().startsWith(Channels.MEDIATION) && 6000 == code) {
            // 错误信息中全角冒号后附带渠道原始错误码
            int i = message.indexOf('：');
            if (i >= 0) {
                try {
                    int channelCode = Integer.parseInt(message.substring(i + 1));
                    AdSdkManager.getInstance().reportResult(mediaType, slotName, ssp, adName, channelCode, message);
                } catch (Throwable ignored) {

                }
            }
        }
    }

    /**
     * A null callback makes this return without loading. The runnable checks activity liveness
     * again because guardAndRun may run it later, after a config fetch finishes.
     */
    public void loadBatchNative(final Activity activity, final String slot, final int count, final BatchCallback callback) {
        if (callback == null) return;
        guardAndRun(activity, null, callback, new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isAlive(activity)) return;

                loadBatchInt(activity, slot, count, callback);
            }
        }, null);
    }

    public void showNativeDefault(Activity activity, String slot, ViewGroup container, int millis, NativeFlowCallback callback) {
        showNativeTimed(activity, slot, container, null, millis, callback);
    }


    /**
     * now is captured before guardAndRun, so time spent waiting for init counts against millis
     * inside NativeFlowTask. A null container is rejected with -10002 when there is a callback to
     * tell and the activity is alive.
     */
    public void showNativeTimed(Activity activity, final String slot, final ViewGroup container, final View clickView, int millis, final NativeFlowCallback callback) {

        long now = System.currentTimeMillis();

        String flag = RequestIds.create();
        if (container == null && callback != null && ActivityUtils.isAlive(activity)) {
            callback.onAnyError(flag, -10002, StringCodec.decode(""));
            return;
        }

        guardAndRun(activity, flag, callback, new NativeFlowTask(this, now, millis, callback, activity, flag, slot, container, clickView), null);
    }

    public void showFloat(final Activity activity, final String slot, final float maxHeight, final int count, final FloatCallback callback) {
        if (callback == null) return;
        guardAndRun(activity, null, callback, new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isAlive(activity)) return;

                loadBatchFloat(activity, slot, maxHeight, count, callback);
            }
        }, null);
    }

    /**
     * Resolves the slot count times, because each selectSource call may choose a different source.
     * Equal (channel, source) pairs are grouped so each adapter loads its whole share in one call.
     * pairs keeps resolution order for mergeLists, mapCount holds the group sizes, and resultMap
     * collects one answer per group; the merged list is built when resultMap has as many keys as
     * mapCount.
     */
    public final void loadBatchFloat(final Activity activity, final String slot, final float areaHeight, final int count, @NonNull final FloatCallback callback) {
        final ArrayList<Pair<String, ServerConfig.SlotSource>> pairs = new ArrayList<>();
        final Map<Pair<String, ServerConfig.SlotSource>, Integer> mapCount = new HashMap<>();
        for (int i = 0; i < count; i++) {
            final ServerConfig.SlotSource ssp;
            try {
                // One resolve failure aborts the whole request before any adapter is called, with
                // a null ad name.
                ssp = resolveSlot(activity, AdType.FLOAT, slot);
            } catch (AdException e) {
                if (ActivityUtils.isAlive(activity))
                    callback.onAnyError(null, e.getCode(), e.getMessage());
                return;
            }
            // android.util.Pair compares both members with equals, so sources that resolved to
            // equal SlotSource objects share one group and one count.
            Pair<String, ServerConfig.SlotSource> pair = Pair.create(ssp.getChannel(), ssp);
            pairs.add(pair);
            Integer pairCount = mapCount.get(pair);
            if (pairCount == null) pairCount = 0;
            mapCount.put(pair, pairCount + 1);
        }
        // Example: count 3 resolving to A, B, A gives pairs [A, B, A] and mapCount {A:2, B:1};
        // adapter A loads 2 and adapter B loads 1.
        final Map<Pair<String, ServerConfig.SlotSource>, List<FloatAdItem>> resultMap = new HashMap<>(mapCount.size());
        for (Map.Entry<Pair<String, ServerConfig.SlotSource>, Integer> entry : mapCount.entrySet()) {
            final Pair<String, ServerConfig.SlotSource> pair = entry.getKey();
            int pairCount = entry.getValue();

            final AdAdapter adapter = adapters.get(pair.first);
            assert adapter != null;
            adapter.loadFloat(activity, pair.second, areaHeight, pairCount, new AdAdapter.FloatListener() {

                @Override
                public void onLoaded(List<FloatAdItem> result) {
                    Logger.debug(TAG, StringCodec.decode("") + pair.first + "" + result.size());
                    // Event code 6 is used here for a completed load, 4 for an error, 1 for a
                    // click and 2 for a show.
                    EventReporter.getInstance().report(null, AdType.FLOAT, slot, pair.first, pair.second.getUnitId(), 6, 0, null);
                    // This group's answer is stored; the merge happens only when the last group
                    // answers, whichever order the adapters call back in.
                    resultMap.put(pair, result);
                    if (resultMap.size() == mapCount.size()) {
                        final List<FloatAdItem> merged = mergeLists(pairs, resultMap);
                        if (ActivityUtils.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFloatLoaded(merged);
                                }
                            });
                        } else {
                            // The activity died while loading, so the merged ads are destroyed
                            // instead of delivered.
                            for (AdManager.FloatAdItem item : merged) {
                                item.destroy();
                            }
                        }

                    }

                }

                @Override
                public void onError(final String adName, final int code, String msg) {
                    // The caller gets the cleaned message, while both reporters below receive the
                    // raw msg.
                    final String message = cleanText(msg);
                    Logger.debug(TAG, StringCodec.decode("") + pair.first + StringCodec.decode("") + code + StringCodec.decode("") + message);
                    reportAdapterResult(AdType.FLOAT, slot, pair.second, adName, code, msg);
                    EventReporter.getInstance().report(adName, AdType.FLOAT, slot, pair.first, pair.second.getUnitId(), 4, code, msg);
                    // A null adName marks a failure of this group's whole load. The group is
                    // recorded with a null list so the completion count still reaches
                    // mapCount.size(). A named error concerns one ad and only goes to the caller.
                    if (adName == null) {
                        resultMap.put(pair, null);
                        if (resultMap.size() == mapCount.size()) {
                            final List<FloatAdItem> merged = mergeLists(pairs, resultMap);
                            if (ActivityUtils.isAlive(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If every group failed, merged is empty and the caller
                                        // gets the error of whichever group answered last.
                                        if (!merged.isEmpty()) {
                                            callback.onFloatLoaded(merged);
                                        } else {
                                            callback.onAnyError(null, code, message);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        if (ActivityUtils.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAnyError(adName, code, message);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onClick(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    EventReporter.getInstance().report(adName, AdType.FLOAT, slot, pair.first, pair.second.getUnitId(), 1, 0, null);
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFloatClicked(adName);
                            }
                        });
                    }
                }

                @Override
                public void onClose(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));

                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFloatClosed(adName);
                            }
                        });
                    }
                }

                @Override
                public void onShow(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    EventReporter.getInstance().report(adName, AdType.FLOAT, slot, pair.first, pair.second.getUnitId(), 2, 0, null);
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFloatShown(adName);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Works like loadBatchFloat for native items: same resolve, group and merge steps. In
     * addition, close reports event 5, and reward, skip and video error are forwarded without any
     * report.
     */
    public final void loadBatchInt(final Activity activity, final String slot, int count, final BatchCallback callback) {
        final ArrayList<Pair<String, ServerConfig.SlotSource>> pairs = new ArrayList<>();
        final Map<Pair<String, ServerConfig.SlotSource>, Integer> mapCount = new HashMap<>();
        for (int i = 0; i < count; i++) {
            final ServerConfig.SlotSource ssp;
            try {
                // Any resolve failure aborts the request before any adapter is called, with a null
                // ad name.
                ssp = resolveSlot(activity, AdType.BATCH_NATIVE, slot);
            } catch (AdException e) {
                if (ActivityUtils.isAlive(activity))
                    callback.onAnyError(null, e.getCode(), e.getMessage());
                return;
            }

            Pair<String, ServerConfig.SlotSource> pair = Pair.create(ssp.getChannel(), ssp);
            pairs.add(pair);
            Integer pairCount = mapCount.get(pair);
            if (pairCount == null) pairCount = 0;
            mapCount.put(pair, pairCount + 1);
        }
        // Groups answer independently. The merge runs once resultMap holds an entry for every key
        // of mapCount, failed groups included as null.
        final Map<Pair<String, ServerConfig.SlotSource>, List<NativeAdItem>> resultMap = new HashMap<>(mapCount.size());
        for (Map.Entry<Pair<String, ServerConfig.SlotSource>, Integer> entry : mapCount.entrySet()) {
            final Pair<String, ServerConfig.SlotSource> pair = entry.getKey();
            int pairCount = entry.getValue();
            final AdAdapter adapter = adapters.get(pair.first);
            assert adapter != null;
            adapter.loadBatchNative(activity, pair.second, pairCount, new AdAdapter.BatchNativeListener() {



                @Override
                public void onLoaded(List<NativeAdItem> result) {
                    Logger.debug(TAG, StringCodec.decode("") + pair.first + "" + result.size());
                    EventReporter.getInstance().report(null, AdType.BATCH_NATIVE, slot, pair.first, pair.second.getUnitId(), 6, 0, null);
                    // Stored result lists are consumed by mergeLists, which removes the first item
                    // of a list each time its pair occurs in pairs.
                    resultMap.put(pair, result);
                    if (resultMap.size() == mapCount.size()) {
                        final List<NativeAdItem> merged = mergeLists(pairs, resultMap);
                        if (ActivityUtils.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onBatchLoaded(merged);
                                }
                            });
                        } else {
                            // No live activity can take the ads, so each merged item is destroyed.
                            for (AdManager.NativeAdItem item : merged) {
                                item.destroy();
                            }
                        }

                    }

                }

                @Override
                public void onError(final String adName, final int code, String msg) {
                    // The cleaned text goes to the caller; the raw msg is kept for reporting.
                    final String message = cleanText(msg);
                    Logger.debug(TAG, StringCodec.decode("") + pair.first + StringCodec.decode("") + code + StringCodec.decode("") + message);
                    reportAdapterResult(AdType.BATCH_NATIVE, slot, pair.second, adName, code, msg);

                    EventReporter.getInstance().report(adName, AdType.BATCH_NATIVE, slot, pair.first, pair.second.getUnitId(), 4, code, msg);
                    // A null adName is a failure of the group's whole load. A null entry is stored
                    // so the completion check still sees every group.
                    if (adName == null) {
                        resultMap.put(pair, null);
                        if (resultMap.size() == mapCount.size()) {
                            final List<NativeAdItem> merged = mergeLists(pairs, resultMap);
                            if (ActivityUtils.isAlive(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Partial success still delivers the ads that did load;
                                        // only an all-failed round becomes onAnyError with the
                                        // last error received.
                                        if (!merged.isEmpty()) {
                                            callback.onBatchLoaded(merged);
                                        } else {
                                            callback.onAnyError(null, code, message);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        if (ActivityUtils.isAlive(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAnyError(adName, code, message);
                                }
                            });
                        }

                    }
                }

                @Override
                public void onClick(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    EventReporter.getInstance().report(adName, AdType.BATCH_NATIVE, slot, pair.first, pair.second.getUnitId(), 1, 0, null);
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchClicked(adName);
                            }
                        });
                    }
                }

                @Override
                public void onClose(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    EventReporter.getInstance().report(adName, AdType.BATCH_NATIVE, slot, pair.first, pair.second.getUnitId(), 5, 0, null);
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchClosed(adName);
                            }
                        });
                    }
                }

                @Override
                public void onShow(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    EventReporter.getInstance().report(adName, AdType.BATCH_NATIVE, slot, pair.first, pair.second.getUnitId(), 2, 0, null);
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchShown(adName);
                            }
                        });
                    }
                }


                @Override
                public void onReward(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchRewarded(adName);
                            }
                        });
                    }
                }

                @Override
                public void onSkip(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchSkipped(adName);
                            }
                        });
                    }
                }


                @Override
                public void onVideoError(final String adName) {
                    Logger.debug(TAG, StringCodec.decode(""));
                    if (ActivityUtils.isAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBatchError(adName);
                            }
                        });
                    }
                }

            });
        }
    }

    public void showInterstitialDefault(final Activity activity, final String slot, final float sizeDp, final InterstitialCallback callback) {
        // The request id is created before guardAndRun, so a rejection and the later load report
        // the same placement.
        final String placement = RequestIds.create();
        guardAndRun(activity, placement, callback, new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isAlive(activity)) return;

                showInterstitial(activity, placement, slot, sizeDp, callback);
            }
        }, null);
    }

    /**
     * Assumes init succeeded; callers reach it through showInterstitialDefault's guarded runnable
     * or callShowInterstitial. Resolve failures go to the callback only when the activity is
     * alive.
     */
    public final void showInterstitial(final Activity activity, final String placement, final String slot, final float sizeDp, final InterstitialCallback callback) {
        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.INTERSTITIAL, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onAnyError(placement, e.getCode(), e.getMessage());
            return;
        }
        AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        adapter.loadInterstitial(activity, ssp, sizeDp, new InterstitialListener(this, placement, slot, ssp, callback, activity));

    }

    /**
     * Shorthand with a null user id.
     */
    public void showRewardDefault(Activity activity, String slot, boolean countdown, RewardCallback callback) {
        showRewardVideo(activity, slot, countdown, null, callback);
    }

    public void showRewardVideo(final Activity activity, final String slot, final boolean countdown, final String userId, final RewardCallback callback) {
        // One id covers the guard errors and the whole reward flow that follows.
        final String flag = RequestIds.create();
        guardAndRun(activity, flag, callback, new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtils.isAlive(activity)) return;

                runAdFlow(activity, flag, slot, countdown, userId, callback);
            }

        }, null);
    }

    /**
     * Gatekeeper for reward requests. Example: with lastRequestTime at 0 the first call passes. A
     * call 3000 ms later fails with -10003 and a toast. A call 20000 ms later while requesting is
     * still true fails with -10004. Past 60000 ms the requesting flag no longer blocks.
     */
    public final void runAdFlow(final Activity activity, final String placement, final String slot, boolean countdown, String userId, final RewardCallback callback) {
        long cur = System.currentTimeMillis();
        long diff = cur - lastRequestTime;
        if (diff < 5000) {
            if (callback != null) {
                callback.onAnyError(placement, -10003, StringCodec.decode(""));
                // The toast appears only when a callback exists, together with the -10003 error.
                Toast.makeText(activity, StringCodec.decode(""), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requesting && diff < 60 * 1000) {
            if (callback != null) {
                callback.onAnyError(placement, -10004, StringCodec.decode(""));
            }
            return;
        }
        // The time is recorded only for requests that pass both gates, so rejected calls do not
        // push the 5000 ms window forward.
        lastRequestTime = cur;
        requesting = true;
        // Bidding sources come only from channels in adapters. Null or empty means a plain single
        // load.
        final List<ServerConfig.SlotSource> ssps = AdSdkManager.getInstance().getBiddingSources(slot, adapters.keySet());
        if (ssps == null || ssps.isEmpty()) {
            // No bidding: the ad is shown as soon as it is ready and onRewardVerified follows
            // straight away; duration 8 and a deadline 2000 ms ahead go to the load listener.
            loadReward(activity, placement, slot, userId, new SplitCallback() {

                @Override
                public void onReady(String s, AdAdapter.RewardAd ad) {
                    ad.show(activity);
                    if (callback != null) {
                        callback.onRewardVerified(s);
                    }
                }

                @Override
                public void onShownWithId(String s, String v) {
                    if (callback != null) {
                        callback.onRewardError(s);
                    }
                }


                @Override
                public void onShown(String s) {
                    if (callback != null) {
                        callback.onRewardShown(s);
                    }
                }

                @Override
                public void onRewarded(String s) {
                    if (callback != null) {
                        callback.onRewardSkipped(s);
                    }
                }

                @Override
                public void onPaused(String s) {
                    if (callback != null) {
                        callback.onRewardPlayed(s);
                    }
                }

                @Override
                public void onClicked(String s) {
                    if (callback != null) {
                        callback.onRewardClicked(s);
                    }
                }

                @Override
                public void onClosed(String s) {
                    if (callback != null) {
                        callback.onRewardClosed(s);
                    }
                }

                @Override
                public void onError(String s, int c, String m) {
                    if (callback != null) {
                        callback.onAnyError(s, c, m);
                    }
                }
            }, 8, cur + 2000);
            return;
        }

        // 竞价：主渠道占最后一位，其余为竞价渠道，全部返回后选出价最高者展示
        final Object[] results = new Object[ssps.size() + 1];
        final String[] slots = new String[ssps.size() + 1];
        final int[] maxPos = {-1};
        // Example with two bidders: results has length 3, and the main load writes index 2.
        loadReward(activity, placement, slot, userId, new SplitCallback() {
            private final int ownIndex = ssps.size();

            @Override
            public void onReady(String s, AdAdapter.RewardAd ad) {

                // Each load writes its own entry; selectWinnerReward returns early until no entry
                // is null.
                results[ssps.size()] = ad;
                slots[ssps.size()] = s;
                selectWinnerReward(activity, results, slots, maxPos, callback);
            }

            @Override
            public void onShownWithId(String s, String v) {
                if (maxPos[0] != ownIndex) return;

                if (callback != null) {
                    callback.onRewardError(s);
                }

            }

            @Override
            public void onShown(String s) {
                if (maxPos[0] != ownIndex) return;
                if (callback != null) {
                    callback.onRewardShown(s);
                }
            }

            @Override
            public void onRewarded(String s) {
                if (maxPos[0] != ownIndex) return;
                if (callback != null) {
                    callback.onRewardSkipped(s);
                }
            }

            @Override
            public void onPaused(String s) {
                if (maxPos[0] != ownIndex) return;
                if (callback != null) {
                    callback.onRewardPlayed(s);
                }
            }

            @Override
            public void onClicked(String s) {
                if (maxPos[0] != ownIndex) return;
                if (callback != null) {
                    callback.onRewardClicked(s);
                }
            }

            @Override
            public void onClosed(String s) {
                if (maxPos[0] != ownIndex) return;
                if (callback != null) {
                    callback.onRewardClosed(s);
                }
            }


            @Override
            public void onError(String s, int c, String m) {
                // An error with the entry still empty is a load failure, stored so selection can
                // finish. Once the entry is set, an error is a playback error and reaches the
                // caller only if this load won.
                if (results[ssps.size()] == null) {
                    results[ssps.size()] = new AdException(c, m);
                    slots[ssps.size()] = s;
                    selectWinnerReward(activity, results, slots, maxPos, callback);
                    return;
                }
                if (maxPos[0] != ownIndex) return;

                if (callback != null) {
                    callback.onAnyError(s, c, m);
                }
            }
        }, 8, cur + 2000);

        for (int i = 0; i < ssps.size(); i++) {
            final int ssi = i;
            // Every bidding source gets a fresh request id rather than the caller's placement, and
            // its events are filtered by its own index ssi.
            loadRewardTimed(ssps.get(i), activity, RequestIds.create(), slot, userId, new SplitCallback() {


                @Override
                public void onReady(String s, AdAdapter.RewardAd ad) {
                    results[ssi] = ad;
                    slots[ssi] = s;
                    selectWinnerReward(activity, results, slots, maxPos, callback);
                }

                @Override
                public void onShownWithId(String s, String v) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardError(s);
                    }
                }

                @Override
                public void onShown(String s) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardShown(s);
                    }
                }

                @Override
                public void onRewarded(String s) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardSkipped(s);
                    }
                }

                @Override
                public void onPaused(String s) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardPlayed(s);
                    }
                }

                @Override
                public void onClicked(String s) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardClicked(s);
                    }
                }

                @Override
                public void onClosed(String s) {
                    if (maxPos[0] != ssi) return;
                    if (callback != null) {
                        callback.onRewardClosed(s);
                    }
                }

                @Override
                public void onError(String s, int c, String m) {
                    if (results[ssi] == null) {
                        results[ssi] = new AdException(c, m);
                        slots[ssi] = s;
                        selectWinnerReward(activity, results, slots, maxPos, callback);
                        return;
                    }
                    if (maxPos[0] != ssi) return;

                    if (callback != null) {
                        callback.onAnyError(s, c, m);
                    }
                }
            });
        }
    }

    /**
     * 展示开屏广告
     *
     * @param activity activity
     * @param slot     广告位名称
     */
    public void showSplash(final Activity activity, final String slot, final SplashCallback callback) {
        // Nothing is requested without a callback.
        if (callback == null) return;
        final String placement = RequestIds.create();
        guardAndRun(activity, placement, callback, new Runnable() {
            @Override
            public void run() {
                // The guarded runnable may run after an async config fetch, so liveness is checked
                // again.
                if (!ActivityUtils.isAlive(activity)) return;

                fetchSplash(activity, placement, slot, callback);
            }
        }, null);
    }

    /**
     * Assumes init is done. The slot must be of SPLASH type with a ready source; otherwise the
     * callback receives the resolve error while the activity is alive.
     */
    public final void fetchSplash(final Activity activity, final String placement, final String slot, final SplashCallback callback) {
        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.SPLASH, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onAnyError(placement, e.getCode(), e.getMessage());
            return;
        }
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        adapter.loadSplash(activity, ssp, new SplashListener(this, placement, slot, ssp, activity, callback));
    }

    public void showBanner(final Activity activity, final String slot, final ViewGroup container, final float areaWidth, final float areaHeight, final BannerCallback callback) {
        final String placement = RequestIds.create();
        guardAndRun(activity, placement, callback, new Runnable() {
            @Override
            public void run() {
                // Skips the load silently if the activity died while init was pending.
                if (ActivityUtils.isAlive(activity)) {
                    loadBannerSingle(activity, placement, slot, container, areaWidth, areaHeight, callback);
                }
            }
        }, null);
    }

    /**
     * Resolve errors go to the callback with the request id; on success, the channel's adapter
     * loads into the caller's container with the given area size.
     */
    public final void loadBannerSingle(final Activity activity, final String placement, final String slot, final ViewGroup container, final float areaWidth, final float areaHeight, final BannerCallback callback) {
        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.BANNER, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onAnyError(placement, e.getCode(), e.getMessage());
            return;
        }
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        adapter.loadBanner(activity, ssp, container, areaWidth, areaHeight, new BannerListener(this, placement, slot, ssp, activity, callback));
    }

    /**
     * Three cases. If init is done, it answers at once. If a fetch is running, it only queues the
     * callback. Otherwise it queues the callback and starts a fetch, so concurrent callers share
     * one fetch and each is answered once when it ends.
     */
    public final void ensureInitialized(final Context context, final InitCallback callback) {
        if (STATE_INIT_OK == state) {
            if (callback != null) callback.onSuccess();
            return;
        }
        if (callback != null) pendingCallbacks.add(callback);
        if (STATE_INITING == state) return;

        state = STATE_INITING;
        // Uses the net timeout from the caller's AdConfig, not the ServerConfig passed to the
        // callback, which shadows the config field inside it.
        AdSdkManager.getInstance().loadServerConfig(context, config.getNetTimeout(), "", new AdSdkManager.ConfigCallback() {
            @Override
            public void onConfigLoaded(ServerConfig config) {
                // Adapters are initialized and state set to INIT_OK before the queue is drained. A
                // pending callback that calls ensureInitialized again then takes the immediate
                // branch instead of adding to the list being iterated.
                if (config != null) {
                    initAdapterSdks(context);
                    registerActivityCallbacks(context, config);
                    state = STATE_INIT_OK;
                    for (final AdManager.InitCallback pending : pendingCallbacks) {
                        pending.onSuccess();
                    }
                } else {
                    // Back to NONE, so a later guardAndRun or network change can start a new
                    // fetch.
                    state = STATE_NONE;
                    for (final AdManager.InitCallback pending : pendingCallbacks) {
                        pending.onInitFailed();
                    }
                }
                pendingCallbacks.clear();
            }
        });
    }

    /**
     * Registration happens when dialogSlots is null, when it is non-empty, or when
     * dialogActivities is set. For example, an empty non-null dialogSlots with null
     * dialogActivities registers nothing. A non-Application context also registers nothing.
     */
    public final void registerActivityCallbacks(Context context, final ServerConfig config) {
        if (config.getDialogSlots() == null || !config.getDialogSlots().isEmpty() || config.getDialogActivities() != null) {
            if (!(context.getApplicationContext() instanceof Application)) return;

            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle bundle) {

                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Fires for an activity still in activities, or one whose class name
                            // is listed in dialogActivities. It removes the activity and asks
                            // GDTAdSdk to show its app dialog, with a click listener that does
                            // nothing.
                            if (activities.contains(activity) || config.getDialogActivities() != null && config.getDialogActivities().contains(activity.getClass().getName())) {
                                activities.remove(activity);
                                GDTAdSdk.getGDTAdManger().showOpenOrInstallAppDialog(new GDTAppDialogClickListener() {
                                    @Override
                                    public void onButtonClick(int i) {
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * The current customCloseWarn is the default of getBoolean, so it changes only when the
     * manifest carries KEY_FLAG; a null meta-data bundle leaves config untouched.
     */
    public final void restoreSavedFlag(Context context, AdConfig config) {
        Bundle bundle = AppInfo.getMetaData(context);
        if (bundle != null)
            config.setCustomCloseWarn(bundle.getBoolean(KEY_FLAG, config.isCustomCloseWarn()));
    }

    /**
     * Three passes over the server's channel configs. The first counts adapters that must finish
     * before returning, the second starts those and counts the latch down in both outcomes, and
     * the third starts the rest without waiting. Adapters that need a stored channel are skipped
     * while none is stored, and preloadAdapters starts them once one turns up.
     */
    public final void initAdapterSdks(Context context) {
        final String storedChannel = readStoredChannel(context);
        final boolean hasStored = !TextUtils.isEmpty(storedChannel);
        boolean preloaded = true;
        Logger.debug(TAG, StringCodec.decode("") + storedChannel);

        AdAdapter.InitParams params = new AdAdapter.InitParams();
        params.setChannel(config.getChannel());
        params.setDebug(config.isDebug());

        params.setImageFinal(config.isImageFinal());
        params.setStoredChannel(storedChannel);
        Map<String, ServerConfig.ChannelConfig> channelConfigs = AdSdkManager.getInstance().getServerConfig().getChannelConfigs();
        int waitCount = 0;
        for (Map.Entry<String, ServerConfig.ChannelConfig> entry : channelConfigs.entrySet()) {
            AdAdapter adapter = AdapterRegistry.get(entry.getKey());
            if (adapter == null) continue;
            if (!adapter.isWaitForInit()) continue;

            // The same skip conditions appear in the counting and the starting passes; they must
            // stay identical, or the latch count no longer matches the number of countDown calls.
            if (!hasStored && adapter.needsStoredChannel()) continue;
            waitCount++;
        }
        // 只等待需要同步初始化的渠道
        final CountDownLatch latch = new CountDownLatch(waitCount);
        for (Map.Entry<String, ServerConfig.ChannelConfig> entry : channelConfigs.entrySet()) {
            final AdAdapter adapter = AdapterRegistry.get(entry.getKey());
            if (adapter == null) continue;
            if (!adapter.isWaitForInit()) continue;

            if (!hasStored && adapter.needsStoredChannel()) continue;
            try {
                final String channelName = entry.getKey();
                Logger.debug(TAG, StringCodec.decode("") + channelName);
                adapter.init(context, entry.getValue(), params, new AdAdapter.InitListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, StringCodec.decode("") + channelName);
                        adapters.put(channelName, adapter);
                        latch.countDown();
                    }

                    @Override
                    public void onFailed(String error) {
                        Logger.debug(TAG, StringCodec.decode("") + channelName + "" + error);
                        latch.countDown();

                    }
                });
            } catch (final Throwable t) {
                Logger.debug(TAG, StringCodec.decode(""), t);
                latch.countDown();
            }
        }
        for (Map.Entry<String, ServerConfig.ChannelConfig> entry : channelConfigs.entrySet()) {
            final AdAdapter adapter = AdapterRegistry.get(entry.getKey());
            if (adapter == null) continue;

            if (adapter.isWaitForInit()) continue;
            if (!hasStored && adapter.needsStoredChannel()) continue;
            try {
                final String channelName = entry.getKey();
                Logger.debug(TAG, StringCodec.decode("") + channelName);
                adapter.init(context, entry.getValue(), params, new AdAdapter.InitListener() {

                    @Override
                    public void onFailed(String error) {
                        Logger.debug(TAG, StringCodec.decode("") + channelName + "" + error);

                    }

                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, StringCodec.decode("") + channelName);
                        adapters.put(channelName, adapter);
                    }
                });
            } catch (final Throwable t) {
                Logger.debug(TAG, StringCodec.decode(""), t);
            }
        }


        final String second;
        // The preference is read again after the inits start, so a channel stored meanwhile still
        // gets its dependent adapters started. When nothing is stored yet, preloaded becomes false
        // and a last check follows the wait.
        if (!hasStored && !TextUtils.isEmpty(second = readStoredChannel(context))) {
            preloadAdapters(context, second);
        } else {
            preloaded = hasStored;
        }
        try {
            // Blocks the calling thread for at most 1000 ms; waiting adapters that have not
            // answered by then are left out of adapters until their callbacks arrive.
            latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        // Example: no stored channel at start, still none on the second read, one present after
        // the wait; this third read then starts the dependent adapters.
        if (!preloaded) {
            final String third = readStoredChannel(context);
            if (!TextUtils.isEmpty(third)) preloadAdapters(context, third);
        }
    }

    /**
     * Returns null when nothing is stored under KEY_CHANNEL; callers test it with
     * TextUtils.isEmpty.
     */
    public final String readStoredChannel(Context context) {
        return Prefs.getString(context, KEY_CHANNEL, null);
    }

    /**
     * Starts only adapters that need a stored channel, whatever their isWaitForInit value, with
     * the same InitParams as initAdapterSdks plus the given channel; nothing waits on these inits.
     */
    public final void preloadAdapters(Context context, final String storedChannel) {
        final AdAdapter.InitParams params = new AdAdapter.InitParams();
        params.setChannel(config.getChannel());
        params.setDebug(config.isDebug());

        params.setImageFinal(config.isImageFinal());
        params.setStoredChannel(storedChannel);
        Map<String, ServerConfig.ChannelConfig> channelConfigs = AdSdkManager.getInstance().getServerConfig().getChannelConfigs();
        for (Map.Entry<String, ServerConfig.ChannelConfig> entry : channelConfigs.entrySet()) {
            final AdAdapter adapter = AdapterRegistry.get(entry.getKey());
            if (adapter == null) continue;
            if (!adapter.needsStoredChannel()) continue;

            try {
                final String channelName = entry.getKey();
                Logger.debug(TAG, StringCodec.decode("") + channelName);
                adapter.init(context, entry.getValue(), params, new AdAdapter.InitListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, StringCodec.decode("") + channelName);
                        adapters.put(channelName, adapter);
                    }

                    @Override
                    public void onFailed(String error) {
                        Logger.debug(TAG, StringCodec.decode("") + channelName + "" + error);
                    }
                });
            } catch (final Throwable t) {
                Logger.debug(TAG, StringCodec.decode(""), t);
            }
        }
    }

    /**
     * Checks run in this order: missing config (-10009), disabled manager (-10008), non-main
     * thread (-10007); then ensureInitialized. On init failure errorCall runs first and then
     * -10000 is reported. A context that is not an Activity always gets errors; an Activity gets
     * them only while alive.
     */
    public final void guardAndRun(final Context context, final String flag, final ErrorCallback callback, final Runnable runnable, final Runnable errorCall) {
        if (config == null) {
            Logger.error(TAG, "");
            // A missing config is reported to the callback whatever the context is.
            if (callback != null) callback.onAnyError(flag, -10009, "");
            return;
        }
        if (!enabled) {
            if (callback != null && (!(context instanceof Activity) || ActivityUtils.isAlive((Activity) context))) {
                callback.onAnyError(flag, -10008, StringCodec.decode(""));
            }
            return;
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            if (callback != null && (!(context instanceof Activity) || ActivityUtils.isAlive((Activity) context))) {
                callback.onAnyError(flag, -10007, StringCodec.decode(""));
            }
            return;

        }
        // The runnable may run much later than this call if a config fetch is in progress, which
        // is why the runnables passed in check activity liveness again.
        ensureInitialized(context.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // Usage is recorded only for requests that reach the runnable.
                UsageTracker.record();
                if (runnable != null) runnable.run();

            }

            @Override
            public void onInitFailed() {
                Logger.error(TAG, StringCodec.decode(""));
                if (errorCall != null) errorCall.run();
                if (callback != null && (!(context instanceof Activity) || ActivityUtils.isAlive((Activity) context))) {
                    callback.onAnyError(flag, -10000, StringCodec.decode(""));
                }
            }
        });
    }

    /**
     * Walks pairs in resolution order and takes the first remaining item of that pair's list, so
     * items interleave as sources were chosen. Example: pairs [A, B, A], A:[a1, a2], B:null gives
     * [a1, a2]. The result never exceeds pairs.size(), it removes items from the adapters' lists,
     * and resultMap is cleared afterwards.
     */
    public final <T> List<T> mergeLists(final List<Pair<String, ServerConfig.SlotSource>> pairs, Map<Pair<String, ServerConfig.SlotSource>, List<T>> resultMap) {


        List<T> merged = new ArrayList<>(pairs.size());
        for (Pair<String, ServerConfig.SlotSource> pair : pairs) {
            List<T> r = resultMap.get(pair);
            if (r == null || r.isEmpty()) continue;

            merged.add(r.remove(0));
        }
        resultMap.clear();
        return merged;
    }

    /**
     * Fails with -10011 when AdSdkManager has no config for the slot, -10012 when the slot's type
     * differs from the requested one, and -10013 when no source from a ready adapter can be
     * selected.
     */
    public final ServerConfig.SlotSource resolveSlot(Context context, String type, String slotName) throws AdException {
        ServerConfig.SlotConfig slotConfig = AdSdkManager.getInstance().getSlotConfig(slotName);
        if (slotConfig == null) {
            Logger.error(TAG, StringCodec.decode(""));

            throw new AdException(-10011, StringCodec.decode(""));
        }

        if (!type.equals(slotConfig.getType())) {
            Logger.error(TAG, StringCodec.decode(""));
            throw new AdException(-10012, StringCodec.decode(""));
        }
        ServerConfig.SlotSource ssp = AdSdkManager.getInstance().selectSource(context, slotName, adapters.keySet());
        if (ssp == null) {
            Logger.error(TAG, StringCodec.decode(""));
            throw new AdException(-10013, StringCodec.decode(""));
        }
        Logger.debug(TAG, StringCodec.decode("") + ssp.getChannel() + "" + ssp.getUnitId());
        return ssp;
    }

    /**
     * Applies four regular-expression replacements in order, each on the previous output, then
     * maps one exact whole message to a replacement. null passes through unchanged.
     */
    public final String cleanText(String message) {
        if (message != null) {
            message = message.replaceAll(StringCodec.decode(""), StringCodec.decode(""));
            message = message.replaceAll(StringCodec.decode(""), StringCodec.decode(""));
            message = message.replaceAll(StringCodec.decode(""), StringCodec.decode(""));
            message = message.replaceAll(StringCodec.decode(""), StringCodec.decode(""));
            if (message.equals(StringCodec.decode(""))) return StringCodec.decode("");
        }
        return message;
    }

    /**
     * Runs after every entry is filled and returns early while any entry is null. An entry's price
     * is getECPM() when positive, else getDefaultEcpm(). Strict > keeps the earlier index on ties,
     * so a bidder beats the main load at equal price.
     */
    public final void selectBestNative(final Activity activity, final ViewGroup viewGroup, Object[] results, String[] slots, int[] maxPos, final NativeFlowCallback callback) {
        for (Object result : results) {
            if (result == null) {
                return;
            }
        }
        int maxPrice = -1;
        for (int j = 0; j < results.length; j++) {
            Object r = results[j];
            if (r instanceof AdAdapter.NativeAd) {
                AdAdapter.NativeAd res = (AdAdapter.NativeAd) r;
                int cur = res.getECPM() > 0 ? res.getECPM() : res.getDefaultEcpm();
                // Example: a NativeAd with eCPM 0 and default 50 at index 0, an AdException at
                // index 1, and a NativeAd with eCPM 70 at index 2 give maxPos 2 and maxPrice 70.
                if (cur > maxPrice) {
                    maxPos[0] = j;
                    maxPrice = cur;
                }
            }
        }
        if (maxPos[0] >= 0) {
            for (int j = 0; j < results.length; j++) {
                Object r = results[j];
                if (r instanceof AdAdapter.NativeAd) {
                    AdAdapter.NativeAd ad = (AdAdapter.NativeAd) r;
                    // Win and loss notifications carry the winning price and go only to ads with a
                    // positive real eCPM. An ad priced by its default gets neither.
                    if (maxPos[0] == j) {
                        if (ad.getECPM() > 0)
                            ad.sendWinNotification(maxPrice);
                        ad.show(activity, viewGroup);
                    } else {
                        if (ad.getECPM() > 0)
                            ad.sendLossNotification(maxPrice, 1, "");
                    }
                }
            }
        }
        if (callback != null) {
            if (maxPos[0] >= 0) {
                // Success is reported as onFlowClosed with the winner's slot id.
                callback.onFlowClosed(slots[maxPos[0]]);
            } else {
                // With no ad in the results, every entry is an AdException, so the main load's
                // error at the last index is the one reported.
                AdException e = (AdException) results[results.length - 1];
                callback.onAnyError(slots[results.length - 1], e.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Same selection as selectBestNative for reward ads. Entries priced by getECPM() when
     * positive, else getDefaultEcpm(). The winner is shown on the activity and reported through
     * onRewardVerified; when nothing loaded, the last entry's AdException is reported.
     */
    public final void selectWinnerReward(final Activity activity, Object[] results, String[] slots, int[] maxPos, final RewardCallback callback) {
        for (Object result : results) {
            if (result == null) {
                return;
            }
        }
        int maxPrice = -1;
        for (int j = 0; j < results.length; j++) {
            Object r = results[j];
            if (r instanceof AdAdapter.RewardAd) {
                AdAdapter.RewardAd res = (AdAdapter.RewardAd) r;
                int cur = res.getECPM() > 0 ? res.getECPM() : res.getDefaultEcpm();
                // Strict comparison: on equal prices the lower index wins, and the main load sits
                // at the last index.
                if (cur > maxPrice) {
                    maxPos[0] = j;
                    maxPrice = cur;
                }
            }
        }
        if (maxPos[0] >= 0) {
            for (int j = 0; j < results.length; j++) {
                Object r = results[j];
                if (r instanceof AdAdapter.RewardAd) {
                    AdAdapter.RewardAd ad = (AdAdapter.RewardAd) r;
                    // Ads priced by default eCPM get no win or loss notification; for the others,
                    // the winning price is sent either way.
                    if (maxPos[0] == j) {
                        if (ad.getECPM() > 0)
                            ad.sendWinNotification(maxPrice);
                        ad.show(activity);
                    } else {
                        if (ad.getECPM() > 0)
                            ad.sendLossNotification(maxPrice, 1, "");
                    }
                }
            }
        }
        if (callback != null) {
            if (maxPos[0] >= 0) {
                callback.onRewardVerified(slots[maxPos[0]]);
            } else {
                AdException e = (AdException) results[results.length - 1];
                callback.onAnyError(slots[results.length - 1], e.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Returns the container at once. Nothing is requested until the container runs the loader,
     * which then calls showFragment.
     */
    public Fragment createFragment(final Activity activity, final String slot, final FragmentCallback callback) {
        final ContainerFragment fragment = ContainerFragment.newInstance();

        fragment.setLoader(new Runnable() {
            @Override
            public void run() {
                showFragment(fragment, activity, slot, callback);
            }
        });
        return fragment;
    }

    /**
     * When init is not complete, it retries itself through guardAndRun and shows an error in the
     * container if init fails. Once state is INIT_OK it resolves a FRAGMENT slot and puts the
     * adapter's fragment into the container.
     */
    public final void showFragment(final ContainerFragment container, final Activity activity, final String slot, final FragmentCallback callback) {
        if (config == null) {
            container.showError("");
            return;
        }
        if (STATE_INIT_OK != state) {
            guardAndRun(activity, null, callback, new Runnable() {
                @Override
                public void run() {
                    // The second call finds state INIT_OK, because guardAndRun runs this only
                    // after ensureInitialized reports success.
                    showFragment(container, activity, slot, callback);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    container.showError(StringCodec.decode(""));
                }
            });
            return;
        }

        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.FRAGMENT, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onAnyError(null, e.getCode(), e.getMessage());
            // The container shows the code followed by the message.
            container.showError("" + e.getCode() + "" + e.getMessage());
            return;
        }

        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        Fragment fragment = adapter.createFragment(activity, ssp, new AdAdapter.FragmentListener() {


            @Override
            public void onProgress(String adName, int duration, int percent) {
                Logger.debug(TAG, StringCodec.decode("") + percent);
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentProgress(adName, duration, percent);
            }

            @Override
            public void onShow(String adName, int duration) {
                Logger.debug(TAG, StringCodec.decode(""));
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentShown(adName, duration);
            }

            @Override
            public void onLoaded() {
                Logger.debug(TAG, StringCodec.decode(""));
                EventReporter.getInstance().report(null, AdType.FRAGMENT, slot, ssp.getChannel(), ssp.getUnitId(), 6, 0, null);
            }

            @Override
            public void onError(String msg) {
                Logger.debug(TAG, StringCodec.decode(""));
                EventReporter.getInstance().report(null, AdType.FRAGMENT, slot, ssp.getChannel(), ssp.getUnitId(), 4, -1, msg);
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onAnyError(null, -1, msg);
            }

            @Override
            public void onReward(String adName, int duration) {
                Logger.debug(TAG, StringCodec.decode(""));
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentRewarded(adName, duration);
            }

            @Override
            public void onSkip(String adName, int duration) {
                Logger.debug(TAG, StringCodec.decode(""));
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentSkipped(adName, duration);
            }

            @Override
            public void onClose(String adName, int duration) {
                Logger.debug(TAG, StringCodec.decode(""));
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentClosed(adName, duration);
            }

            @Override
            public void onClick(String adName, int duration) {
                Logger.debug(TAG, StringCodec.decode(""));
                if (callback != null && ActivityUtils.isAlive(activity))
                    callback.onFragmentClicked(adName, duration);
            }
        });
        // A null fragment from the adapter is shown as an error in the container.
        if (fragment == null) {
            container.showError(StringCodec.decode(""));
        } else {
            container.setContent(fragment);
        }
    }

    /**
     * Main reward load. A resolve failure clears requesting, so the 60 second gate in runAdFlow
     * does not block the next attempt. A timeout runnable posted on handler for the server's
     * reward timeout sets timeout[0], clears requesting, reports -10006 to both reporters and
     * calls onError.
     */
    public final void loadReward(final Activity activity, final String placement, final String slot, final String userId, final SplitCallback callback, final int duration, final long deadline) {
        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.REWARD, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onError(placement, e.getCode(), e.getMessage());
            requesting = false;
            return;
        }
        // A one-element array gives the adapter and the runnable a shared, mutable flag they can
        // both see.
        final boolean[] timeout = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, StringCodec.decode("") + ssp.getChannel() + "" + placement);
                timeout[0] = true;
                requesting = false;
                String msg = StringCodec.decode("");
                reportAdapterResult(AdType.REWARD, slot, ssp, placement, -10006, msg);
                EventReporter.getInstance().report(placement, AdType.REWARD, slot, ssp.getChannel(), ssp.getUnitId(), 4, -10006, msg);
                if (callback != null && ActivityUtils.isAlive(activity)) {
                    callback.onError(placement, -10006, msg);
                }

            }
        };
        ServerConfig serverConfig = AdSdkManager.getInstance().getServerConfig();
        handler.postDelayed(timeoutRunnable, serverConfig.getRewardTimeout());
        final boolean[] first = {true};
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        // The adapter call passes false as the bidding argument; the timeout runnable and the
        // first flag go to RewardLoadListener together with the duration and deadline.
        adapter.loadReward(activity, ssp, false, timeout, placement, this.config.getFlag(), new RewardLoadListener(this, ssp, placement, first, timeoutRunnable, slot, callback, activity, userId, duration, deadline));
    }

    /**
     * Bidding variant of loadReward. The source is already chosen, so no resolve step runs. The
     * adapter call passes true as the bidding argument, and its timeout reports only to
     * EventReporter. It still clears requesting.
     */
    public final void loadRewardTimed(final ServerConfig.SlotSource ssp, final Activity activity, final String placement, final String slot, final String userId, final SplitCallback callback) {
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        final boolean[] timeout = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, StringCodec.decode("") + ssp.getChannel() + "" + placement);
                timeout[0] = true;
                requesting = false;
                String msg = StringCodec.decode("");
                EventReporter.getInstance().report(placement, AdType.REWARD, slot, ssp.getChannel(), ssp.getUnitId(), 4, -10006, msg);
                if (callback != null && ActivityUtils.isAlive(activity)) {
                    callback.onError(placement, -10006, msg);
                }

            }
        };
        ServerConfig serverConfig = AdSdkManager.getInstance().getServerConfig();
        handler.postDelayed(timeoutRunnable, serverConfig.getRewardTimeout());
        adapter.loadReward(activity, ssp, true, timeout, placement, this.config.getFlag(), new BidRewardListener(this, ssp, placement, timeoutRunnable, slot, callback, activity, userId));


    }

    /**
     * The adapter gets deadline minus now as its time budget, and the timeout fires 200 ms after
     * that. Example: a deadline 1500 ms away gives timeDiff 1500 and a timeout at 1700 ms. A
     * deadline already past gives a negative delay, which Handler treats as zero.
     */
    public final void loadNativeTimed(final ServerConfig.SlotSource ssp, final Activity activity, final String placement, final String slot, final ViewGroup container, final View clickArea, final long deadline, final NativeCallback callback) {
        final boolean[] timeout = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, StringCodec.decode("") + ssp.getChannel() + "");
                timeout[0] = true;
                if (callback != null && ActivityUtils.isAlive(activity)) {
                    callback.onNativeError(placement, -10005, StringCodec.decode(""));
                }
            }
        };
        // The long difference is cast to int; budgets are expected to be short.
        int timeDiff = (int) (deadline - System.currentTimeMillis());
        handler.postDelayed(timeoutRunnable, timeDiff + 200L);
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        adapter.loadNative(activity, ssp, true, container, clickArea, timeDiff, new BidNativeListener(this, ssp, placement, slot, timeout, timeoutRunnable, callback, activity));


    }

    /**
     * Non-bidding native load. It resolves a NATIVE slot, uses the same deadline-plus-200 ms
     * timeout as loadNativeTimed, and passes the container, click area, timing values and a shared
     * first flag to NativeLoadListener.
     */
    public final void loadNative(final Activity activity, final String placement, final String slot, final ViewGroup container, final View clickArea, final long deadline, final NativeCallback callback, final int millis, final long startTime) {
        final ServerConfig.SlotSource ssp;
        try {
            ssp = resolveSlot(activity, AdType.NATIVE, slot);
        } catch (AdException e) {
            if (callback != null && ActivityUtils.isAlive(activity))
                callback.onNativeError(placement, e.getCode(), e.getMessage());
            return;
        }
        final boolean[] timeout = new boolean[]{false};
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, StringCodec.decode("") + ssp.getChannel() + "");
                timeout[0] = true;
                if (callback != null && ActivityUtils.isAlive(activity)) {
                    callback.onNativeError(placement, -10005, StringCodec.decode(""));
                }
            }
        };
        int timeDiff = (int) (deadline - System.currentTimeMillis());
        handler.postDelayed(timeoutRunnable, timeDiff + 200L);
        final boolean[] first = {true};
        final AdAdapter adapter = adapters.get(ssp.getChannel());
        assert adapter != null;
        adapter.loadNative(activity, ssp, false, container, clickArea, timeDiff,
                new NativeLoadListener(this, ssp, first, placement, slot, timeout, timeoutRunnable, callback, activity, millis, startTime, container, clickArea, deadline));
    }

    /**
     * Static forwarders and accessors below each call one instance member of the given manager, so
     * collaborating classes can reach internals through a manager reference.
     */
    public static void callSelectBestNative(AdManager manager, Activity activity, ViewGroup group, Object[] results, String[] slots, int[] maxPos, NativeFlowCallback callback) {
        manager.selectBestNative(activity, group, results, slots, maxPos, callback);
    }

    public static void callLoadBatchFloat(AdManager manager, Activity activity, String slot, float areaHeight, int count, FloatCallback callback) {
        manager.loadBatchFloat(activity, slot, areaHeight, count, callback);
    }

    public static void callLoadBatchNative(AdManager manager, Activity activity, String slot, int count, BatchCallback callback) {
        manager.loadBatchInt(activity, slot, count, callback);
    }

    public static void callShowInterstitial(AdManager manager, Activity activity, String placement, String slot, float sizeDp, InterstitialCallback callback) {
        manager.showInterstitial(activity, placement, slot, sizeDp, callback);
    }

    public static void callLoadBanner(AdManager manager, Activity activity, String placement, String slot, ViewGroup container, float areaWidth, float areaHeight, BannerCallback callback) {
        manager.loadBannerSingle(activity, placement, slot, container, areaWidth, areaHeight, callback);
    }

    public static void callLoadNative(AdManager manager, Activity activity, String placement, String slot, ViewGroup container, View clickArea, long deadline, NativeCallback callback,
            int millis, long startTime) {
        manager.loadNative(activity, placement, slot, container, clickArea, deadline, callback, millis, startTime);
    }

    public static void callLoadReward(AdManager manager, Activity activity, String placement, String slot, String userId, SplitCallback callback, int duration, long deadline) {
        manager.loadReward(activity, placement, slot, userId, callback, duration, deadline);
    }

    public static void callFetchSplash(AdManager manager, Activity activity, String placement, String slot, SplashCallback callback) {
        manager.fetchSplash(activity, placement, slot, callback);
    }

    public static void callRunAdFlow(AdManager manager, Activity activity, String placement, String slot, boolean countdown, String userId, RewardCallback callback) {
        manager.runAdFlow(activity, placement, slot, countdown, userId, callback);
    }

    public static void callSelectWinnerReward(AdManager manager, Activity activity, Object[] results, String[] slots, int[] maxPos, RewardCallback callback) {
        manager.selectWinnerReward(activity, results, slots, maxPos, callback);
    }

    public static void callInitAdapterSdks(AdManager manager, Context context) {
        manager.initAdapterSdks(context);
    }

    public static void callGuardAndRun(AdManager manager, Context context, String flag, ErrorCallback callback, Runnable runnable, Runnable errorCall) {
        manager.guardAndRun(context, flag, callback, runnable, errorCall);
    }

    public static void callRegisterActivityCallbacks(AdManager manager, Context context, ServerConfig config) {
        manager.registerActivityCallbacks(context, config);
    }

    public static void callShowFragment(AdManager manager, ContainerFragment container, Activity activity, String slot, FragmentCallback callback) {
        manager.showFragment(container, activity, slot, callback);
    }

    public static void callReportAdapterResult(AdManager manager, String mediaType, String slotName, ServerConfig.SlotSource ssp, String adName, int code, String message) {
        manager.reportAdapterResult(mediaType, slotName, ssp, adName, code, message);
    }

    public static void callLoadNativeTimed(AdManager manager, ServerConfig.SlotSource ssp, Activity activity, String placement, String slot, ViewGroup container, View clickArea,
            long deadline, NativeCallback callback) {
        manager.loadNativeTimed(ssp, activity, placement, slot, container, clickArea, deadline, callback);
    }

    /**
     * Returns the value written, so a call can be used inside an expression.
     */
    public static boolean setRequesting(AdManager manager, boolean requesting) {
        manager.requesting = requesting;
        return requesting;
    }

    public static String callCleanText(AdManager manager, String message) {
        return manager.cleanText(message);
    }

    /**
     * Returns the live list, not a copy; changes made through it affect the pending-init queue.
     */
    public static List<InitCallback> getPendingCallbacks(AdManager manager) {
        return manager.pendingCallbacks;
    }

    public static Set<Activity> getActivities(AdManager manager) {
        return manager.activities;
    }

    public static Handler getHandler(AdManager manager) {
        return manager.handler;
    }

    public static int getState(AdManager manager) {
        return manager.state;
    }

    public static AdConfig getConfig(AdManager manager) {
        return manager.config;
    }

    /**
     * Writes any int straight to state, without the transitions ensureInitialized follows.
     */
    public static int setState(AdManager manager, int state) {
        manager.state = state;
        return state;
    }

    public static long setLastRequestTime(AdManager manager, long time) {
        manager.lastRequestTime = time;
        return time;
    }

    public static Map<String, AdAdapter> getAdapters(AdManager manager) {
        return manager.adapters;
    }

    public static String getTag() {
        return TAG;
    }

    public static <T> List<T> callMergeLists(AdManager manager, List<Pair<String, ServerConfig.SlotSource>> pairs, Map<Pair<String, ServerConfig.SlotSource>, List<T>> resultMap) {
        return manager.mergeLists(pairs, resultMap);
    }

    public AdManager() {
    }


    /**
     * Holder's static field is initialized when Holder is first used, which for getInstance is the
     * first call; JVM class initialization makes that creation happen once even with concurrent
     * callers.
     */
    public static class Holder {
        public static final AdManager instance = new AdManager();

        public static AdManager get() {
            return instance;
        }
    }




    public static AdManager getInstance() {
        return Holder.get();
    }


    /**
     * Changes the channel in the stored config; InitParams built afterwards by initAdapterSdks or
     * preloadAdapters read it. Before init, config is null and the call only logs.
     */
    public void setSelectedChannel(String channel) {
        AdConfig current = config;
        if (current == null) {
            Logger.error(TAG, "");
            return;
        }
        current.setChannel(channel);
        Logger.debug(TAG, StringCodec.decode("") + channel);
    }

}
