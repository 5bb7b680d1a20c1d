// Stand-in for NeoForge's BlockCapabilityCache: reads a capability at one place and hears when that place is invalidated.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable listener;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable listener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
        this.isValid = isValid;
        this.listener = listener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable listener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, listener);
        level.addCapabilityListener(pos, cache::invalidate);
        return cache;
    }

    public T getCapability() { return level.getCapability(capability, pos, context); }

    /** Returns false once the cache is no longer valid, so the level forgets it. */
    private boolean invalidate() {
        if (!isValid.getAsBoolean()) return false;
        listener.run();
        return true;
    }
}
