/*
 * Screen helpers built on the context's display metrics.
 */
package util;

import android.app.Activity;
import android.content.Context;

public class ScreenUtils {

    /** The screen's width in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static float px2dp(Context context, float px) {
        // Divides by density: 300 px at density 2.0 is 150 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
}
