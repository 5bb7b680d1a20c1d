// Stand-in for NeoForge's BlockCapability: a capability looked up by block position and side, from providers per block.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final Map<Block, Provider<T, C>> providers = new HashMap<>();

    @FunctionalInterface
    public interface Provider<T, C> {
        T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity entity, C context);
    }

    public void registerBlock(Provider<T, C> provider, Block... blocks) {
        // Each block keeps only its last provider; NeoForge keeps all and asks each in turn until
        // one answers.
        for (Block block : blocks) providers.put(block, provider);
    }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity entity, C context) {
        Provider<T, C> provider = providers.get(state.getBlock());
        return provider == null ? null : provider.getCapability(level, pos, state, entity, context);
    }
}
