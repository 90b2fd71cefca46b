package remote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app's slot and channel configuration, as the mediation server answers it. */
public class ServerConfig {

    /** One source of a slot: a channel's ad unit. */
    public static class SlotSource {
        private final String channel;
        private final String unitId;
        private final boolean bidding;
        private final int defaultEcpm;

        SlotSource(JSONObject json) {
            // Missing keys give the opt defaults rather than throwing: false for bidding, 0 for
            // defaultEcpm.
            channel = json.optString("channel");
            unitId = json.optString("unitId");
            bidding = json.optBoolean("bidding");
            defaultEcpm = json.optInt("defaultEcpm");
        }

        public String getChannel() {
            return channel;
        }

        public String getUnitId() {
            return unitId;
        }

        /** Whether this source bids against the slot's main source. */
        public boolean isBidding() {
            return bidding;
        }

        /** The price this source counts at when its network gives none. */
        public int getDefaultEcpm() {
            return defaultEcpm;
        }
    }

    public static class SlotConfig {
        private final String type;
        private final List<SlotSource> sources = new ArrayList<>();

        SlotConfig(JSONObject json) {
            type = json.optString("type");
            JSONArray array = json.optJSONArray("sources");
            // A missing or non-array sources leaves the list empty.
            for (int i = 0; array != null && i < array.length(); i++) {
                sources.add(new SlotSource(array.optJSONObject(i)));
            }
        }

        public String getType() {
            return type;
        }

        /** The sources in the config's order of priority. */
        public List<SlotSource> getSources() {
            // The config's own list, not a copy: changes made through it stay in the config.
            return sources;
        }
    }

    /** A network's own settings, handed to its adapter as they are. */
    public static class ChannelConfig {
        private final JSONObject settings;

        ChannelConfig(JSONObject settings) {
            this.settings = settings;
        }

        public JSONObject getSettings() {
            return settings;
        }
    }

    private final int rewardTimeout;
    private final Set<String> dialogSlots;
    private final Set<String> dialogActivities;
    /**
     * Linked maps keep the order in which keys() gave the names.
     */
    private final Map<String, ChannelConfig> channelConfigs = new LinkedHashMap<>();
    private final Map<String, SlotConfig> slotConfigs = new LinkedHashMap<>();

    public ServerConfig(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // 5000 ms when the key is absent.
        rewardTimeout = root.optInt("rewardTimeout", 5000);
        // null, not empty, when the key is absent, so callers must check for null.
        dialogSlots = toSet(root.optJSONArray("dialogSlots"));
        dialogActivities = toSet(root.optJSONArray("dialogActivities"));
        // channels and slots are required: a missing one, or a non-object entry inside, throws
        // JSONException and no config is made.
        JSONObject channels = root.getJSONObject("channels");
        for (Iterator<String> it = channels.keys(); it.hasNext(); ) {
            String name = it.next();
            channelConfigs.put(name, new ChannelConfig(channels.getJSONObject(name)));
        }
        JSONObject slots = root.getJSONObject("slots");
        for (Iterator<String> it = slots.keys(); it.hasNext(); ) {
            String name = it.next();
            slotConfigs.put(name, new SlotConfig(slots.getJSONObject(name)));
        }
    }

    private static Set<String> toSet(JSONArray array) {
        // A null array gives a null set, so "not given" differs from an empty list.
        if (array == null) return null;
        Set<String> set = new HashSet<>();
        // Duplicates collapse into one entry; non-string entries are kept in their string form.
        for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
        // Unmodifiable, so callers of the getters can't change the sets.
        return Collections.unmodifiableSet(set);
    }

    /** How long a reward ad may take to load, in ms. */
    public int getRewardTimeout() {
        return rewardTimeout;
    }

    /** Slots whose activity shows the install dialog when destroyed; null when not given. */
    public Set<String> getDialogSlots() {
        return dialogSlots;
    }

    /** Activity class names that show the install dialog when destroyed; null when not given. */
    public Set<String> getDialogActivities() {
        return dialogActivities;
    }

    public Map<String, ChannelConfig> getChannelConfigs() {
        return channelConfigs;
    }

    public SlotConfig getSlotConfig(String slot) {
        // null for a slot the config does not name.
        return slotConfigs.get(slot);
    }
}
