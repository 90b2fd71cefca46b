// A plain stand-in for the GDT SDK (not served by any registry): only what the library calls.
package com.qq.e.comm.managers;

import com.qq.e.ads.dfa.GDTAppDialogClickListener;

public class GDTAdSdk {
    private static final GDTAdManager MANAGER = new GDTAdManager();

    public static GDTAdManager getGDTAdManger() {
        return MANAGER;
    }

    public static class GDTAdManager {
        /** How often the install dialog was asked for (the stand-in shows no dialog). */
        public static int dialogRequests;

        /**
         * Listener ignored; the SDK's dialog reports the pressed button.
         */
        public void showOpenOrInstallAppDialog(GDTAppDialogClickListener listener) {
            dialogRequests++;
        }
    }
}
