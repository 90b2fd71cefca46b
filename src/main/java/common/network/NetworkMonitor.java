/*
 * Turns system connectivity broadcasts into calls on registered NetworkListeners. registerReceiver
 * attaches one receiver to the application context. addListener may run before or after that,
 * because listeners sit in one static list that every receiver instance reads. Each broadcast is
 * reduced to a single NetworkType, and every listener then hears either onNetworkLost or
 * onNetworkChanged.
 */
package common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listener.NetworkListener;

/** Tells its listeners of connectivity broadcasts. */
public class NetworkMonitor extends BroadcastReceiver {
    /**
     * Copy-on-write, so onReceive can iterate while listeners are added from another thread; a
     * listener added twice is called twice.
     */
    private static final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private static Context registeredOn;

    /** Registers a receiver on the application context, once for it. */
    public static synchronized void registerReceiver(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context, so calls made from different activities of one app
        // register only once.
        if (app == registeredOn) {
            return;
        }
        registeredOn = app;
        NetworkMonitor receiver = new NetworkMonitor();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    public static void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkType type = networkType(context);
        for (NetworkListener listener : listeners) {
            if (type == NetworkType.NONE) {
                listener.onNetworkLost(context);
            } else {
                listener.onNetworkChanged(context, type);
            }
        }
    }

    private static NetworkType networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network or one not yet connected all count as
        // NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                // Connected networks other than Wi-Fi and mobile, ethernet for example, are
                // reported as OTHER.
                return NetworkType.OTHER;
        }
    }
}
