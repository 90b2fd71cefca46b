package util;

import android.app.Activity;

public class ActivityUtils {

    /** True when the activity exists and is neither finishing nor destroyed. */
    public static boolean isAlive(Activity activity) {
        // A finishing activity already counts as not alive, before it is destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
