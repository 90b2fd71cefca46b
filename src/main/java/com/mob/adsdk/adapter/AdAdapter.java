package com.mob.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import ads.jsbridge.AdManager;
import remote.ServerConfig;

/**
 * One ad network's adapter. {@link manager.AdapterRegistry} creates one for each channel of the
 * server config; each load answers through the listener it is given.
 */
public abstract class AdAdapter {

    /**
     * What init gets besides the channel's own config from the server.
     */
    public static class InitParams {
        private String channel;
        private boolean debug;
        private boolean imageFinal;
        private String storedChannel;

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getChannel() {
            return channel;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setImageFinal(boolean imageFinal) {
            this.imageFinal = imageFinal;
        }

        public boolean isImageFinal() {
            return imageFinal;
        }

        public void setStoredChannel(String storedChannel) {
            this.storedChannel = storedChannel;
        }

        public String getStoredChannel() {
            return storedChannel;
        }
    }

    public interface InitListener {
        void onSuccess();

        void onFailed(String error);
    }

    /**
     * onLoaded hands over every ad of one load at once; later per-ad callbacks name the ad by
     * adName.
     */
    public interface FloatListener {
        void onLoaded(List<AdManager.FloatAdItem> result);

        /** adName is null when the whole load failed. */
        void onError(String adName, int code, String msg);

        void onClick(String adName);

        void onClose(String adName);

        void onShow(String adName);
    }

    public interface BatchNativeListener {
        void onLoaded(List<AdManager.NativeAdItem> result);

        /** adName is null when the whole load failed. */
        void onError(String adName, int code, String msg);

        void onClick(String adName);

        void onClose(String adName);

        void onShow(String adName);

        void onReward(String adName);

        void onSkip(String adName);

        void onVideoError(String adName);
    }

    /** What a single ad of any kind tells after its load was asked for. */
    public interface AdListener {
        void onShow();

        void onClick();

        void onClose();

        void onError(int code, String msg);
    }

    public interface InterstitialAdListener extends AdListener {
        void onLoaded();
    }

    public interface SplashAdListener extends AdListener {
        void onLoaded(AdManager.NativeViewHolder holder);
    }

    public interface BannerAdListener extends AdListener {
        void onLoaded(AdManager.DownloadHandle handle);
    }

    public interface RewardAdListener extends AdListener {
        void onLoaded(RewardAd ad);

        /** The shown ad's exposure, with the price it was shown at. */
        void onExpose(String ecpm);

        void onVideoComplete();

        void onReward();
    }

    public interface NativeAdListener extends AdListener {
        void onLoaded(NativeAd ad);
    }

    /**
     * Events of the ad that createFragment makes; every callback but onLoaded and onError names
     * the ad.
     */
    public interface FragmentListener {
        void onProgress(String adName, int duration, int percent);

        void onShow(String adName, int duration);

        void onLoaded();

        void onError(String msg);

        void onReward(String adName, int duration);

        void onSkip(String adName, int duration);

        void onClose(String adName, int duration);

        void onClick(String adName, int duration);
    }

    /** A loaded ad that takes part in bidding: shown only once it has won. */
    public interface BiddingAd {
        /** The price this ad bids, 0 when the network gives none. */
        int getECPM();

        /** The price the slot's config gives this source. */
        int getDefaultEcpm();

        /**
         * Tells the network this ad won, at the given price.
         */
        void sendWinNotification(int price);

        /**
         * Tells the network this ad lost, with the price, a reason code and the winning source's
         * name.
         */
        void sendLossNotification(int price, int reason, String winner);
    }

    public interface NativeAd extends BiddingAd {
        void show(Activity activity, ViewGroup container);
    }

    public interface RewardAd extends BiddingAd {
        void show(Activity activity);
    }

    /**
     * Answers through the listener; when isWaitForInit is true, the SDK's own init waits for that
     * answer.
     */
    public abstract void init(Context context, ServerConfig.ChannelConfig config, InitParams params, InitListener listener);

    /** Whether init must finish before the SDK's own init answers. */
    public abstract boolean isWaitForInit();

    /** Whether this adapter starts only once a stored channel is known. */
    public abstract boolean needsStoredChannel();

    /**
     * count is how many ads one load asks for; they come back together in a single onLoaded.
     */
    public abstract void loadFloat(Activity activity, ServerConfig.SlotSource source, float areaHeight, int count, FloatListener listener);

    public abstract void loadBatchNative(Activity activity, ServerConfig.SlotSource source, int count, BatchNativeListener listener);

    public abstract void loadInterstitial(Activity activity, ServerConfig.SlotSource source, float sizeDp, InterstitialAdListener listener);

    public abstract void loadSplash(Activity activity, ServerConfig.SlotSource source, SplashAdListener listener);

    /**
     * The banner goes into container, within the given width and height.
     */
    public abstract void loadBanner(Activity activity, ServerConfig.SlotSource source, ViewGroup container, float areaWidth, float areaHeight, BannerAdListener listener);

    /** timeout[0] turns true when the manager has given up on this load: a later ad is not handed on. */
    public abstract void loadReward(Activity activity, ServerConfig.SlotSource source, boolean bidding, boolean[] timeout, String placement, boolean customCloseWarn, RewardAdListener listener);

    /**
     * With bidding set, the loaded ad is handed back to compete on price and is shown only once it
     * has won.
     */
    public abstract void loadNative(Activity activity, ServerConfig.SlotSource source, boolean bidding, ViewGroup container, View clickArea, int timeoutMs, NativeAdListener listener);

    /** The ad's fragment, or null when none can be made (the listener has its error). */
    public abstract Fragment createFragment(Activity activity, ServerConfig.SlotSource source, FragmentListener listener);
}
