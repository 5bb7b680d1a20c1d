/*
 * Checks pipe state across chunk unload and reload, loading an older saved layout, and server
 * shutdown. It also checks the stats command's permission levels under both command names and how
 * the server config file bounds its values. Pipe state is set through player use and
 * ExtractorEntity setters, then read back from the reloaded block entity.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    private static final BlockPos PIPE = new BlockPos(1, 64, 0);

    @Test
    void chunkUnloadAndLoadKeepsThePipeAndResumesTransport() {
        try (var host = new Harness()) {
            // Three pipes separate the two chests, so the first pipe's settings can be checked
            // after reload.
            var chests = host.line(3, new ItemStack(Items.COBBLESTONE, 4));
            var pipe = host.pipe(PIPE);
            host.use(new ItemStack(Items.DYES.get(DyeColor.RED)), PIPE, Direction.UP, false);
            pipe.setBuffer(Direction.WEST, new ItemStack(Items.DIAMOND, 3));
            // Without a filter item the blacklist blocks nothing; it is set so that a non-default
            // mode can be checked after reload.
            pipe.setFilterMode(Direction.WEST, false, PipeFilterMode.BLACKLIST);
            // The up face does not extract, yet its distribution setting must still survive the
            // reload.
            pipe.setDistribution(Direction.UP, PipeDistribution.FURTHEST);
            var state = host.level.getBlockState(PIPE);

            // Unloading takes the pipe off the schedule, and the 40 ticks that follow move
            // nothing.
            host.level.unloadChunk(new ChunkPos(PIPE));
            assertFalse(host.level.hasChunkAt(PIPE));
            assertFalse(PipeNetworks.get(host.level).isScheduled(pipe));
            host.server.tick(40);
            host.level.loadChunk(new ChunkPos(PIPE));

            // A fresh block entity is read after reload, so each assert checks saved state rather
            // than the old object.
            var loaded = host.pipe(PIPE);
            assertEquals(state, host.level.getBlockState(PIPE));
            assertEquals(DyeColor.RED, loaded.dyeColor());
            assertEquals("3 minecraft:diamond", loaded.buffer(Direction.WEST).toString());
            assertEquals(PipeFilterMode.BLACKLIST, loaded.settings(Direction.WEST).filterMode(false));
            assertEquals(PipeDistribution.FURTHEST, loaded.settings(Direction.UP).distribution());
            // Within 30 ticks of reload the 3 buffered diamonds and all 4 cobblestone reach the
            // target, which is fetched again because the chunk reload replaced the block entity.
            host.server.tick(30);
            var target = (ChestBlockEntity) host.level.getBlockEntity(chests[1].getBlockPos());
            assertEquals(List.of(3, 4), List.of(Harness.count(target, Items.DIAMOND), Harness.count(target, Items.COBBLESTONE)));

            // Stopping the server takes even a reloaded pipe off the schedule.
            host.server.stop();
            assertFalse(PipeNetworks.get(host.level).isScheduled(loaded));
        }
    }

    @Test
    void olderLayoutMigratesIntoTheExtractingFace() {
        try (var host = new Harness()) {
            // This tag uses the older layout, with a single Buffer, Filters list, FilterMode and
            // Distribution at the top level, all loaded onto the improved pipe's extracting west
            // face.
            var state = BetterPipe.IMPROVED_PIPE.get().defaultBlockState().setValue(PipeBlock.connection(Direction.WEST), PipeConnection.EXTRACT);
            CompoundTag tag = new CompoundTag();
            tag.putString("id", "rn_better_pipe:item_extractor");
            tag.put("Buffer", new ItemStack(Items.DIAMOND, 2).save(HolderLookup.Provider.EMPTY));
            CompoundTag sample = new CompoundTag();
            sample.putByte("Slot", (byte) 3);
            sample.put("Stack", new ItemStack(Items.STICK).save(HolderLookup.Provider.EMPTY));
            ListTag filters = new ListTag();
            filters.add(sample);
            tag.put("Filters", filters);
            tag.putByte("FilterMode", (byte) PipeFilterMode.WHITELIST.ordinal());
            tag.putByte("Distribution", (byte) PipeDistribution.RANDOM.ordinal());

            // Loading moves each value into the west face. The tier comes from the improved pipe
            // block, the face gets a filter item, and the sample keeps its slot 3.
            var pipe = (ExtractorEntity) BlockEntity.loadStatic(PIPE, state, tag, HolderLookup.Provider.EMPTY);
            var face = pipe.settings(Direction.WEST);
            assertEquals("2 minecraft:diamond", pipe.buffer(Direction.WEST).toString());
            assertEquals(List.of(PipeTier.IMPROVED, PipeFilterMode.WHITELIST, PipeDistribution.RANDOM), List.of(face.tier(), face.filterMode(false), face.distribution()));
            assertTrue(face.filterItem().is(BetterPipe.FILTER.get()));
            assertTrue(face.filterStack(3).is(Items.STICK));
            // Faces that do not extract keep their defaults.
            assertEquals(PipeFilterMode.OFF, pipe.settings(Direction.EAST).filterMode(false));
        }
    }

    @Test
    void upgradeTakenFromAnImprovedPipeIsNotGivenAgain() {
        try (var host = new Harness()) {
            host.chest(new BlockPos(0, 64, 0));
            // An improved pipe's face starts at the improved tier once it extracts.
            host.use(new ItemStack(BetterPipe.IMPROVED_PIPE.get()), PIPE, Direction.UP, false);
            host.wrench(PIPE, Direction.WEST, true);
            assertEquals(PipeTier.IMPROVED, host.pipe(PIPE).settings(Direction.WEST).tier());
            host.use(new ItemStack(BetterPipe.FILTER.get()), PIPE, Direction.WEST, false);
            // The upgrade is taken out of slot 0 by clicking it onto the cursor.
            host.player.handleContainerClick(0, 0, ClickType.PICKUP);
            host.player.closeContainer();

            host.level.unloadChunk(new ChunkPos(PIPE));
            host.level.loadChunk(new ChunkPos(PIPE));
            // The face stays BASIC after reload and after turning extraction off and on again, so
            // the upgrade is not granted a second time.
            assertEquals(PipeTier.BASIC, host.pipe(PIPE).settings(Direction.WEST).tier());
            host.wrench(PIPE, Direction.WEST, true);
            host.wrench(PIPE, Direction.WEST, true);
            assertEquals(PipeTier.BASIC, host.pipe(PIPE).settings(Direction.WEST).tier());
        }
    }

    @Test
    void staleFaceIsNormalisedOnLoad() {
        try (var host = new Harness()) {
            // x=15 is the last column of chunk 0, and x=16 falls in the next chunk.
            BlockPos edge = new BlockPos(15, 64, 0), beyond = new BlockPos(16, 64, 0);
            host.pipes(edge);
            host.level.unloadChunk(new ChunkPos(edge));
            // The chest is placed while the pipe's chunk is unloaded, so the east face keeps NONE
            // until the pipe loads and rechecks its neighbours.
            host.chest(beyond);
            assertEquals(PipeConnection.NONE, host.face(edge, Direction.EAST));
            host.level.loadChunk(new ChunkPos(edge));
            assertEquals(PipeConnection.NORMAL, host.face(edge, Direction.EAST));
        }
    }

    @Test
    void statsNeedsLevelTwoUnderBothLiterals() {
        try (var host = new Harness()) {
            for (String literal : List.of("nerdpipes", "rnbetterpipe")) {
                // Level 2 runs the command, returning 1 and printing a stats line that starts with
                // zero active pipes and a work budget of 256.
                var op = host.server.createCommandSourceStack(2);
                assertEquals(1, host.server.getCommands().performCommand(op, literal + " stats"));
                assertTrue(op.messages.get(0).startsWith("Nerd Pipes | activePipes=0 work=0/256"), op.messages.get(0));
                // Level 0 is refused: the command returns 0 and the message is not the stats line.
                var player = host.server.createCommandSourceStack(0);
                assertEquals(0, host.server.getCommands().performCommand(player, literal + " stats"));
                assertFalse(player.messages.get(0).startsWith("Nerd Pipes"));
            }
        }
    }

    @Test
    void configFileSetsFloorsAndRejectsOutOfRangeValues(@TempDir Path run) throws Exception {
        // workPerTick 0 is out of range, so the default of 256 stays. activeIntervalTicks 30 sets
        // the shortest interval a face may use.
        try (var host = Harness.withConfig(run, "activeIntervalTicks = 30\nworkPerTick = 0\n")) {
            assertEquals(256, PipeConfig.WORK_PER_TICK.get());
            var chests = host.line(2, new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 64));
            // The advanced upgrade would move 64 every 4 ticks, but the 30-tick floor applies
            // instead.
            host.pipe(PIPE).setPortSlot(Direction.WEST, 0, new ItemStack(BetterPipe.ADVANCED_UPGRADE.get()));
            int ticks = 0;
            while (Harness.count(chests[1], Items.COBBLESTONE) == 0 && ticks++ < 40) host.server.tick();
            // 29 more ticks bring no second batch, and the 30th brings it, for 128 in all.
            host.server.tick(29);
            assertEquals(64, Harness.count(chests[1], Items.COBBLESTONE));
            host.server.tick();
            assertEquals(128, Harness.count(chests[1], Items.COBBLESTONE));
        }
    }
}
