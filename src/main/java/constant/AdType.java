/*
 * String names for the eight slot types a server config can give, such as reward or banner; they
 * are plain constants with no lookup or check.
 */
package constant;

/** A slot's type, as the server's config names it. */
public class AdType {
    public static final String FLOAT = "float";
    public static final String BATCH_NATIVE = "batch_native";
    public static final String INTERSTITIAL = "interstitial";
    public static final String SPLASH = "splash";
    public static final String BANNER = "banner";
    public static final String REWARD = "reward";
    public static final String NATIVE = "native";
    public static final String FRAGMENT = "fragment";
}
