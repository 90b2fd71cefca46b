/*
 * Stand-in for the ad networks' adapters: the ad services are not rebuilt here.
 * AdapterRegistry finds it for every channel named "stub_*". It makes placeholder ads ("Ad" on a
 * blue block, with a "Close" control) for the units of its channel's config; a unit may set
 * "ecpm" (its bid, default 0) and "delayMs" (how long its load takes). Unknown units answer an error.
 */
package com.mob.adsdk.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ads.jsbridge.AdManager;
import remote.ServerConfig;

public class StubAdapter extends AdAdapter {
    /** Notices sent to bidding ads: "win:UNIT:PRICE" and "loss:UNIT:PRICE". */
    public static final List<String> NOTICES = Collections.synchronizedList(new ArrayList<String>());

    public static final int ERROR_NO_UNIT = 40004;
    private static final int SHOW = 0, CLICK = 1, CLOSE = 2;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject units = new JSONObject();

    public StubAdapter() {
    }

    @Override
    public void init(Context context, ServerConfig.ChannelConfig config, InitParams params, InitListener listener) {
        JSONObject settings = config == null ? null : config.getSettings();
        if (settings != null && settings.optJSONObject("units") != null) units = settings.optJSONObject("units");
        listener.onSuccess();
    }

    @Override
    public boolean isWaitForInit() {
        return true;
    }

    @Override
    public boolean needsStoredChannel() {
        return false;
    }

    /** Runs ok on the main thread after the unit's delay; an unknown unit gets the listener's error. */
    private void answer(ServerConfig.SlotSource source, final Object listener, Runnable ok) {
        JSONObject unit = units.optJSONObject(source.getUnitId());
        if (unit != null) {
            handler.postDelayed(ok, unit.optInt("delayMs", 0));
            return;
        }
        final String msg = "no such unit: " + source.getUnitId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof AdListener) ((AdListener) listener).onError(ERROR_NO_UNIT, msg);
                else if (listener instanceof FloatListener) ((FloatListener) listener).onError(null, ERROR_NO_UNIT, msg);
                else if (listener instanceof BatchNativeListener) ((BatchNativeListener) listener).onError(null, ERROR_NO_UNIT, msg);
            }
        });
    }

    private static String newId(ServerConfig.SlotSource source) {
        return source.getUnitId() + "-" + NEXT_ID.incrementAndGet();
    }

    private static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void loadSplash(final Activity activity, final ServerConfig.SlotSource source, final SplashAdListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new Placeholder(activity, newId(source), listener));
            }
        });
    }

    /** The area is in dp, as is setBannerHeight's height. */
    @Override
    public void loadBanner(final Activity activity, final ServerConfig.SlotSource source, final ViewGroup container, final float areaWidth, final float areaHeight, final BannerAdListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                Placeholder banner = new Placeholder(activity, newId(source), listener);
                banner.addTo(container, areaWidth > 0 ? dp(activity, areaWidth) : -1, dp(activity, areaHeight > 0 ? areaHeight : 50));
                listener.onLoaded(banner);
                listener.onShow();
            }
        });
    }

    @Override
    public void loadInterstitial(final Activity activity, final ServerConfig.SlotSource source, final float sizeDp, final InterstitialAdListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                listener.onLoaded();
                new Placeholder(activity, newId(source), listener).showDialog(activity, sizeDp > 0 ? sizeDp : 300);
                listener.onShow();
            }
        });
    }

    @Override
    public void loadReward(Activity activity, final ServerConfig.SlotSource source, boolean bidding, final boolean[] timeout, String placement, boolean customCloseWarn, final RewardAdListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                if (timeout != null && timeout.length > 0 && timeout[0]) return; // the manager gave up
                listener.onLoaded(new RewardBid(source) {
                    @Override
                    public void show(Activity activity) {
                        new Placeholder(activity, newId(source), listener).showDialog(activity, 320);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onShow();
                                listener.onExpose(String.valueOf(price));
                                listener.onVideoComplete();
                                listener.onReward();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void loadNative(Activity activity, final ServerConfig.SlotSource source, boolean bidding, final ViewGroup container, final View clickArea, int timeoutMs, final NativeAdListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new NativeBid(source) {
                    @Override
                    public void show(Activity activity, ViewGroup target) {
                        final Placeholder ad = new Placeholder(activity, newId(source), listener);
                        ad.addTo(target != null ? target : container, -1, dp(activity, 120));
                        if (clickArea != null) clickArea.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ad.fire(CLICK);
                            }
                        });
                        ad.post(SHOW);
                    }
                });
            }
        });
    }

    @Override
    public void loadFloat(final Activity activity, final ServerConfig.SlotSource source, float areaHeight, final int count, final FloatListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                List<AdManager.FloatAdItem> items = new ArrayList<>();
                for (int i = 0; i < count; i++) items.add(new Placeholder(activity, newId(source), listener));
                listener.onLoaded(items);
            }
        });
    }

    @Override
    public void loadBatchNative(final Activity activity, final ServerConfig.SlotSource source, final int count, final BatchNativeListener listener) {
        answer(source, listener, new Runnable() {
            @Override
            public void run() {
                List<AdManager.NativeAdItem> items = new ArrayList<>();
                for (int i = 0; i < count; i++) items.add(new Placeholder(activity, newId(source), listener));
                listener.onLoaded(items);
            }
        });
    }

    @Override
    public Fragment createFragment(Activity activity, ServerConfig.SlotSource source, FragmentListener listener) {
        if (!units.has(source.getUnitId())) {
            listener.onError("no such unit: " + source.getUnitId());
            return null;
        }
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putString("unitId", source.getUnitId());
        fragment.setArguments(args);
        fragment.listener = listener;
        listener.onLoaded();
        return fragment;
    }

    /** One placeholder ad: its view (in a container or a dialog), whose click and close go to its listener. */
    static class Placeholder implements AdManager.NativeViewHolder, AdManager.DownloadHandle, AdManager.FloatAdItem, AdManager.NativeAdItem {
        final String id;
        final Object listener;
        final FrameLayout view;
        Dialog dialog;

        Placeholder(Context context, String id, Object listener) {
            this.id = id;
            this.listener = listener;
            view = new FrameLayout(context);
            view.setBackgroundColor(0xFF1565C0);
            TextView label = text(context, "Ad", 0xFF1565C0);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTextSize(24);
            label.setGravity(Gravity.CENTER);
            view.addView(label, new FrameLayout.LayoutParams(-1, -1));
            TextView close = text(context, "Close", 0xFF424242);
            close.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
            view.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fire(CLICK);
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroy();
                    fire(CLOSE);
                }
            });
        }

        private static TextView text(Context context, String text, int background) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(background);
            return view;
        }

        /** Hands an event to the listener, whichever kind of ad it listens to. */
        void fire(int what) {
            if (listener instanceof AdListener) {
                AdListener l = (AdListener) listener;
                if (what == SHOW) l.onShow(); else if (what == CLICK) l.onClick(); else l.onClose();
            } else if (listener instanceof FloatListener) {
                FloatListener l = (FloatListener) listener;
                if (what == SHOW) l.onShow(id); else if (what == CLICK) l.onClick(id); else l.onClose(id);
            } else if (listener instanceof BatchNativeListener) {
                BatchNativeListener l = (BatchNativeListener) listener;
                if (what == SHOW) l.onShow(id); else if (what == CLICK) l.onClick(id); else l.onClose(id);
            } else if (listener instanceof FragmentListener) {
                FragmentListener l = (FragmentListener) listener;
                if (what == SHOW) l.onShow(id, 0); else if (what == CLICK) l.onClick(id, 0); else l.onClose(id, 0);
            }
        }

        /** Hands the event on later, as a network tells of a show once the ad is on screen. */
        void post(final int what) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fire(what);
                }
            });
        }

        void addTo(ViewGroup container, int width, int height) {
            if (container == null) return;
            container.addView(view, new ViewGroup.LayoutParams(width, height));
        }

        void showDialog(Activity activity, float sizeDp) {
            dialog = new Dialog(activity);
            dialog.setCancelable(false); // only the close control closes it
            dialog.setContentView(view, new ViewGroup.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp)));
            dialog.show();
        }

        @Override
        public void attach(ViewGroup container) {
            addTo(container, -1, -1);
            post(SHOW);
        }

        @Override
        public void attachFloat(ViewGroup container) {
            addTo(container, -1, dp(view.getContext(), 120));
            post(SHOW);
        }

        @Override
        public void attachItem(ViewGroup container) {
            attachFloat(container);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setBannerHeight(int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) return;
            params.height = dp(view.getContext(), height);
            view.setLayoutParams(params);
        }

        @Override
        public void destroy() {
            if (dialog != null) dialog.dismiss();
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        }

        @Override
        public void pauseVideo() {
        }

        @Override
        public void resumeVideo() {
        }
    }

    /** A loaded ad that bids the unit's "ecpm"; price is what it is shown at. */
    abstract class Bid implements BiddingAd {
        final ServerConfig.SlotSource source;
        final int ecpm;
        int price;

        Bid(ServerConfig.SlotSource source) {
            this.source = source;
            JSONObject unit = units.optJSONObject(source.getUnitId());
            ecpm = unit == null ? 0 : unit.optInt("ecpm", 0);
            price = ecpm > 0 ? ecpm : source.getDefaultEcpm();
        }

        @Override
        public int getECPM() {
            return ecpm;
        }

        @Override
        public int getDefaultEcpm() {
            return source.getDefaultEcpm();
        }

        @Override
        public void sendWinNotification(int price) {
            this.price = price;
            NOTICES.add("win:" + source.getUnitId() + ":" + price);
        }

        @Override
        public void sendLossNotification(int price, int reason, String winner) {
            NOTICES.add("loss:" + source.getUnitId() + ":" + price);
        }
    }

    abstract class RewardBid extends Bid implements RewardAd {
        RewardBid(ServerConfig.SlotSource source) {
            super(source);
        }
    }

    abstract class NativeBid extends Bid implements NativeAd {
        NativeBid(ServerConfig.SlotSource source) {
            super(source);
        }
    }

    /** The ad shown as a fragment; its arguments hold the unit id. */
    public static class AdFragment extends Fragment {
        FragmentListener listener;

        public AdFragment() {
        }

        private String unitId() {
            return getArguments() == null ? null : getArguments().getString("unitId");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new Placeholder(inflater.getContext(), unitId(), listener).view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (listener != null) listener.onShow(unitId(), 0);
        }
    }
}
