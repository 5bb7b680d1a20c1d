/*
 * Exercises transport rules end to end in fresh Harness worlds: fluid filtering between cauldrons,
 * the four distribution modes, a wrench-blocked face, buffered items, idle back-off and the
 * maxRouteNodes and jobsPerTick limits from a written config. Each world case ticks the server a
 * set number of times and then counts what reached the destinations; the last test checks
 * AdaptiveDelay alone, outside any world.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportRulesTest {
    private static final BlockPos FIRST = new BlockPos(1, 64, 0);

    @Test
    void waterMovesBetweenCauldronsUnlessBlacklisted() {
        // Runs the same setup twice in separate worlds: with no filter the water moves, with a
        // water blacklist it stays put.
        for (boolean blacklist : List.of(false, true)) {
            try (var host = new Harness()) {
                BlockPos source = new BlockPos(0, 64, 0), target = new BlockPos(4, 64, 0);
                host.level.setBlock(source, Blocks.WATER_CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
                host.level.setBlock(target, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
                host.pipes(FIRST, FIRST.offset(1, 0, 0), FIRST.offset(2, 0, 0));
                // Sneak-wrenching the face toward the water cauldron makes it the extracting face.
                host.wrench(FIRST, Direction.WEST, true);
                if (blacklist) {
                    var pipe = host.pipe(FIRST);
                    // The filter item in port slot 1, the water entry and blacklist mode together
                    // are what keep water from leaving.
                    pipe.setPortSlot(Direction.WEST, 1, new ItemStack(BetterPipe.FILTER.get()));
                    pipe.setFluidFilterStack(Direction.WEST, 0, new FluidStack(Fluids.WATER, 1000));
                    pipe.setFilterMode(Direction.WEST, true, PipeFilterMode.BLACKLIST);
                }
                host.server.tick(40);
                assertEquals(blacklist ? Blocks.CAULDRON : Blocks.WATER_CAULDRON, host.level.getBlockState(target).getBlock());
                assertEquals(blacklist ? Blocks.WATER_CAULDRON : Blocks.CAULDRON, host.level.getBlockState(source).getBlock());
            }
        }
    }

    /** Moves 12 cobblestone (three moves) to chests above the pipes at x 2, 4 and 6, and counts what each got. */
    private static List<Integer> distribute(PipeDistribution mode, boolean fillTwo) {
        try (var host = new Harness()) {
            var chests = host.line(6, new ItemStack(Items.COBBLESTONE, 12));
            host.pipe(FIRST).setDistribution(Direction.WEST, mode);
            List<ChestBlockEntity> targets = List.of(2, 4, 6).stream().map(x -> host.chest(new BlockPos(x, 65, 0))).toList();
            // Removing chests[1], the receiving end of a line in the other tests, leaves the three
            // chests above as the only targets.
            host.level.setBlock(chests[1].getBlockPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Filling all 27 slots of the first and third targets with sticks leaves only the
            // middle one able to accept, which makes the RANDOM result predictable.
            if (fillTwo) for (int i = 0; i < 27; i++) for (int t : List.of(0, 2)) targets.get(t).setItem(i, new ItemStack(Items.STICK, 64));
            host.server.tick(100);
            return targets.stream().map(chest -> Harness.count(chest, Items.COBBLESTONE)).toList();
        }
    }

    @Test
    void distributionModesPickTargets() {
        // Round robin spreads the three moves of 4 one per target; NEAREST and FURTHEST send all
        // 12 to the chest at x 2 or x 6.
        assertEquals(List.of(4, 4, 4), distribute(PipeDistribution.ROUND_ROBIN, false));
        assertEquals(List.of(12, 0, 0), distribute(PipeDistribution.NEAREST, false));
        assertEquals(List.of(0, 0, 12), distribute(PipeDistribution.FURTHEST, false));
        assertEquals(List.of(0, 12, 0), distribute(PipeDistribution.RANDOM, true));
    }

    @Test
    void blockedFaceSplitsTheNetwork() {
        try (var host = new Harness()) {
            var chests = host.line(3, new ItemStack(Items.COBBLESTONE, 4));
            // A plain click blocks the face between the second pipe and its east neighbour, so in
            // 60 ticks nothing reaches chests[1].
            host.wrench(FIRST.offset(1, 0, 0), Direction.EAST, false);
            host.server.tick(60);
            assertEquals(0, Harness.count(chests[1], Items.COBBLESTONE));
        }
    }

    @Test
    void bufferIsDeliveredBeforeTheInventory() {
        try (var host = new Harness()) {
            var chests = host.line(2, new ItemStack(Items.COBBLESTONE, 4));
            // Within 2 ticks the two buffered diamonds arrive while no cobblestone has moved, so
            // the buffer empties before the chest is drawn from.
            host.pipe(FIRST).setBuffer(Direction.WEST, new ItemStack(Items.DIAMOND, 2));
            host.server.tick(2);
            assertEquals(List.of(2, 0), List.of(Harness.count(chests[1], Items.DIAMOND), Harness.count(chests[1], Items.COBBLESTONE)));
            host.server.tick(20);
            assertEquals(4, Harness.count(chests[1], Items.COBBLESTONE));
        }
    }

    @Test
    void idleSourceBacksOffUntilTopologyChanges() {
        try (var host = new Harness()) {
            var chests = host.line(2);
            // 300 idle ticks with an empty source let the retry delay grow, so cobblestone added
            // afterwards is still unmoved 21 ticks later.
            host.server.tick(300);
            chests[0].setItem(0, new ItemStack(Items.COBBLESTONE, 4));
            host.server.tick(21);
            assertEquals(0, Harness.count(chests[1], Items.COBBLESTONE));
            // A new pipe beside the first changes the network and resets the delay, so the items
            // arrive within 80 ticks.
            host.pipes(FIRST.offset(0, 0, 1));
            host.server.tick(80);
            assertEquals(4, Harness.count(chests[1], Items.COBBLESTONE));
        }
    }

    @Test
    void routeLongerThanMaxRouteNodesMovesNothing(@TempDir Path run) throws Exception {
        try (var host = Harness.withConfig(run, "maxRouteNodes = 16\n")) {
            // tooLong moves nothing while atLimit delivers all 4, so a route at exactly
            // maxRouteNodes is still allowed.
            var tooLong = host.line(0, 17, new ItemStack(Items.COBBLESTONE, 4));
            var atLimit = host.line(4, 16, new ItemStack(Items.COBBLESTONE, 4));
            host.server.tick(100);
            assertEquals(List.of(0, 4), List.of(Harness.count(tooLong[1], Items.COBBLESTONE), Harness.count(atLimit[1], Items.COBBLESTONE)));
        }
    }

    @Test
    void jobsPerTickLimitsExtractorsServiced(@TempDir Path run) throws Exception {
        try (var host = Harness.withConfig(run, "jobsPerTick = 1\n")) {
            host.line(0, 2, new ItemStack(Items.COBBLESTONE, 4));
            host.line(4, 2, new ItemStack(Items.COBBLESTONE, 4));
            host.server.tick();
            var metrics = PipeNetworks.get(host.level).metrics();
            assertEquals(List.of(2, 1), List.of(metrics.extractors(), metrics.serviced()));
        }
    }

    @Test
    void adaptiveDelayDoublesUpToItsCap() {
        var delay = new AdaptiveDelay();
        // Each idle call doubles from twice the minimum: 10, 20, 40, 80, then 160 is capped to
        // 100, which repeats.
        assertEquals(List.of(10, 20, 40, 80, 100, 100), List.of(delay.idle(5, 100), delay.idle(5, 100), delay.idle(5, 100),
                delay.idle(5, 100), delay.idle(5, 100), delay.idle(5, 100)));
        // reset restarts the doubling, so the next call gives 10 again.
        delay.reset();
        assertEquals(10, delay.idle(5, 100));
        // A cap below the minimum gives the minimum.
        assertEquals(50, new AdaptiveDelay().idle(50, 10));
    }
}
