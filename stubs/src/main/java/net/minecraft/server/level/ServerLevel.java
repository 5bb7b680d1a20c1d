// Stand-in for Minecraft's ServerLevel: the server's world, with ticking and chunk unload/load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<Long, List<CompoundTag>> savedChunks = new HashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false, new Storage());
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** The client's view of this world. */
    public Level clientView() { return new Level(true, storage) {}; }

    public void addCapabilityListener(BlockPos pos, BooleanSupplier listener) {
        storage.capabilityListeners.computeIfAbsent(pos, ignored -> new ArrayList<>()).add(listener);
    }

    /**
     * Posts only LevelTickEvent.Post, while NeoForge also posts LevelTickEvent.Pre before the
     * world's tick work.
     */
    public void tick() {
        storage.gameTime++;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** Saves and removes the chunk's block entities; the chunk reads as not loaded until loadChunk. */
    public void unloadChunk(ChunkPos chunk) {
        if (!storage.unloaded.add(chunk.toLong())) return;
        List<CompoundTag> saved = new ArrayList<>();
        for (BlockPos pos : chunkEntities(chunk)) {
            BlockEntity entity = getBlockEntity(pos);
            CompoundTag tag = entity.saveWithId(HolderLookup.Provider.EMPTY);
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            saved.add(tag);
            removeBlockEntity(pos);
        }
        savedChunks.put(chunk.toLong(), saved);
        invalidateChunk(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(this, new ChunkAccess(chunk)));
    }

    public void loadChunk(ChunkPos chunk) {
        if (!storage.unloaded.remove(chunk.toLong())) return;
        List<BlockEntity> loaded = new ArrayList<>();
        for (CompoundTag tag : savedChunks.remove(chunk.toLong())) {
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, HolderLookup.Provider.EMPTY);
            if (entity == null) continue;
            entity.setLevel(this);
            storage.entities.put(pos, entity);
            loaded.add(entity);
        }
        loaded.forEach(BlockEntity::onLoad);
        invalidateChunk(chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, new ChunkAccess(chunk)));
    }

    private List<BlockPos> chunkEntities(ChunkPos chunk) {
        return storage.entities.keySet().stream().filter(pos -> ChunkPos.asLong(pos) == chunk.toLong()).toList();
    }

    private void invalidateChunk(ChunkPos chunk) {
        for (BlockPos pos : List.copyOf(storage.capabilityListeners.keySet())) if (ChunkPos.asLong(pos) == chunk.toLong()) invalidateCapabilities(pos);
    }
}
