// Stand-in for Minecraft's LootParams: what a block's drops are computed with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/**
 * The builder ignores its level, which Minecraft's keeps for evaluating loot.
 */
public final class LootParams {
    public static final class Builder {
        private final Map<LootContextParam<?>, Object> parameters = new HashMap<>();

        public Builder(ServerLevel level) {}

        public <T> Builder withOptionalParameter(LootContextParam<T> parameter, T value) {
            if (value != null) parameters.put(parameter, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> parameter) { return (T) parameters.get(parameter); }
    }

    private LootParams() {}
}
