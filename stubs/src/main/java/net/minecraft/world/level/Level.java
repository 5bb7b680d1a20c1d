// Stand-in for Minecraft's Level: blocks, block entities, loaded chunks, capabilities and dropped stacks of one world.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    /** What one world holds; a client level shares its server's. */
    public static final class Storage {
        public final Map<BlockPos, BlockState> states = new HashMap<>();
        public final Map<BlockPos, BlockEntity> entities = new HashMap<>();
        public final Set<Long> unloaded = new HashSet<>();
        public final Map<BlockPos, List<BooleanSupplier>> capabilityListeners = new HashMap<>();
        public final List<ItemStack> drops = new ArrayList<>();
        public long gameTime;
    }

    public final boolean isClientSide;
    protected final Storage storage;

    protected Level(boolean clientSide, Storage storage) {
        this.isClientSide = clientSide;
        this.storage = storage;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return storage.states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return storage.entities.get(pos); }
    public boolean hasChunkAt(BlockPos pos) { return !storage.unloaded.contains(ChunkPos.asLong(pos)); }
    public long getGameTime() { return storage.gameTime; }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    /**
     * Nothing is sent to clients here; a client level reads the server's Storage instead.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Every stack dropped into this world so far, in order. */
    public List<ItemStack> drops() { return storage.drops; }
    public void addDrop(ItemStack stack) { storage.drops.add(stack); }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return hasChunkAt(pos) ? capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context) : null;
    }

    /** Calls the old block's onRemove and the new one's onPlace, makes the block entity, then lets loaded neighbours re-derive. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) storage.states.remove(pos); else storage.states.put(pos, state);
        old.onRemove(this, pos, state, false);
        BlockEntity entity = getBlockEntity(pos);
        BlockEntity created = null;
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock block) {
            created = block.newBlockEntity(pos, state);
            created.setLevel(this);
            storage.entities.put(pos, created);
        }
        state.onPlace(this, pos, old, false);
        if (created != null) created.onLoad();
        invalidateCapabilities(pos);
        // flags are not checked, so shape updates run on every call, and neighbours get no
        // neighborChanged, unlike Minecraft.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            if (!hasChunkAt(neighborPos)) continue;
            BlockState neighbor = getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), getBlockState(pos), this, neighborPos, pos);
            if (!updated.equals(neighbor)) setBlock(neighborPos, updated, flags);
        }
        return true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = storage.entities.remove(pos);
        if (entity != null) entity.setRemoved();
    }

    /** Drops what getDrops gives while the block entity is still there, then sets air. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            // The drops are only listed in storage here, where Minecraft spawns item entities in
            // the world and plays the break effect.
            storage.drops.addAll(state.getDrops(new LootParams.Builder(server)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, getBlockEntity(pos))));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    protected void invalidateCapabilities(BlockPos pos) {
        List<BooleanSupplier> listeners = storage.capabilityListeners.get(pos);
        if (listeners == null) return;
        for (BooleanSupplier listener : List.copyOf(listeners)) if (!listener.getAsBoolean()) listeners.remove(listener);
    }
}
