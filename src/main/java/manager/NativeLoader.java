package manager;

import android.content.Context;

import ads.jsbridge.AdConfig;
import log.Logger;

/** Loads the SDK's native library (libadsdk) once. */
public class NativeLoader {
    private static final String TAG = "NativeLoader";
    private static final NativeLoader INSTANCE = new NativeLoader();

    private boolean loaded;

    public static NativeLoader getInstance() {
        return INSTANCE;
    }

    /** Throws UnsatisfiedLinkError when the library is absent; AdManager.init catches it. */
    public synchronized void load(Context context, AdConfig config) {
        if (loaded) return;
        // When this throws, loaded stays false, so a later call tries again.
        System.loadLibrary("adsdk");
        loaded = true;
        Logger.debug(TAG, "native library loaded");
    }
}
