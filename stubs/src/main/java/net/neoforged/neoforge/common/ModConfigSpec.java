// Stand-in for NeoForge's ModConfigSpec: integer values with ranges, loaded from `key = value` lines.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ModConfigSpec {
    private final List<IntValue> values;

    private ModConfigSpec(List<IntValue> values) { this.values = values; }

    /** Sets each value from the map; a missing, unreadable or out-of-range value takes its default. */
    public void load(Map<String, String> entries) {
        for (IntValue value : values) {
            int parsed;
            try {
                parsed = Integer.parseInt(entries.getOrDefault(value.key, "").replace("_", "").trim());
            } catch (NumberFormatException e) {
                parsed = value.defaultValue;
            }
            value.current = parsed < value.min || parsed > value.max ? value.defaultValue : parsed;
        }
    }

    /** Values read as unset until the next load. */
    public void unload() { values.forEach(value -> value.current = null); }

    public static final class Builder {
        private final List<IntValue> values = new ArrayList<>();

        /**
         * The comment is dropped here; NeoForge attaches it to the next defined value and writes
         * it into the config file.
         */
        public Builder comment(String comment) { return this; }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            IntValue value = new IntValue(key, defaultValue, min, max);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static final class IntValue {
        private final String key;
        private final int defaultValue, min, max;
        private Integer current;

        private IntValue(String key, int defaultValue, int min, int max) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public Integer get() {
            if (current == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + key);
            return current;
        }
    }
}
