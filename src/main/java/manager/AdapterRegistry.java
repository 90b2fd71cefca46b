package manager;

import com.mob.adsdk.adapter.AdAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the adapter for a channel name by one fixed rule: the name's part before the first '_',
 * first letter upper-cased, as com.mob.adsdk.adapter.&lt;Name&gt;Adapter (stub_a → StubAdapter).
 * One instance per channel name, created once; misses are cached too.
 */
public class AdapterRegistry {
    private static final String PACKAGE = "com.mob.adsdk.adapter.";
    private static final Map<String, AdAdapter> CACHE = new HashMap<>();

    private AdapterRegistry() {
    }

    /** The channel's adapter, or null when no adapter class fits its name. */
    public static synchronized AdAdapter get(String channel) {
        if (channel == null) return null;
        // containsKey rather than a null check, so a cached miss is not tried again.
        if (CACHE.containsKey(channel)) return CACHE.get(channel);
        AdAdapter adapter = create(channel);
        CACHE.put(channel, adapter);
        return adapter;
    }

    private static AdAdapter create(String channel) {
        int end = channel.indexOf('_');
        String base = end >= 0 ? channel.substring(0, end) : channel;
        // A name starting with '_' gives an empty base and no adapter.
        if (base.isEmpty()) return null;
        String name = PACKAGE + Character.toUpperCase(base.charAt(0)) + base.substring(1) + "Adapter";
        try {
            Class<?> cls = Class.forName(name);
            // A class that fits the name but is no AdAdapter counts as a miss.
            if (!AdAdapter.class.isAssignableFrom(cls)) return null;
            return (AdAdapter) cls.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return null;
        }
    }
}
