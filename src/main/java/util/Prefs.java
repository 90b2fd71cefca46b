/*
 * Reads strings from the SDK's private preferences file, returning the given default when the key
 * is absent.
 */
package util;

import android.content.Context;

/** The SDK's own SharedPreferences file. */
public class Prefs {
    private static final String NAME = "ads_jsbridge";

    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def);
    }
}
