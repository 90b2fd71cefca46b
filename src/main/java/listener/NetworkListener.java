/*
 * Callbacks NetworkMonitor makes on each connectivity broadcast: either lost, or changed to a
 * type.
 */
package listener;

import android.content.Context;

import common.network.NetworkType;

public interface NetworkListener {
    void onNetworkLost(Context context);

    void onNetworkChanged(Context context, NetworkType networkType);
}
