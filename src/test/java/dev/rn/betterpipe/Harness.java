/*
 * Starts a server with its overworld and one player, and gives the test classes short ways to set
 * up and act in the world. Chests are filled slot by slot, and pipes are placed by the player
 * using the pipe item. line joins these into source chest, pipes along x and target chest, then
 * sneak-wrenches the first pipe's west face so that it extracts from the source. close stops the
 * server, so each test uses one Harness in try-with-resources.
 */
package dev.rn.betterpipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** Boots the stand-in host and loads the mod as the start does, with one player. */
final class Harness implements AutoCloseable {
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;

    /**
     * By default every host runs in target/run; withConfig passes its own directory instead.
     */
    Harness() { this(Path.of("target", "run")); }

    Harness(Path runDirectory) {
        server = MinecraftServer.start(runDirectory);
        level = server.overworld();
        player = server.addPlayer();
        // The player stands near the pipes at x=1 and up. FilterTest moves it to z=12 to make an
        // open menu invalid.
        player.setPos(2, 64, 2);
    }

    ChestBlockEntity chest(BlockPos pos, ItemStack... stacks) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        var chest = (ChestBlockEntity) level.getBlockEntity(pos);
        // Stacks go into slots 0, 1, 2 and so on, in the order given.
        for (int i = 0; i < stacks.length; i++) chest.setItem(i, stacks[i]);
        return chest;
    }

    /** Places basic pipes as the player does, each by clicking the air where it goes. */
    void pipes(BlockPos... positions) {
        // Each placement clicks the top face at the given position, and the pipe lands at that
        // same position.
        for (BlockPos pos : positions) use(new ItemStack(BetterPipe.PIPE.get()), pos, Direction.UP, false);
    }

    InteractionResult use(ItemStack held, BlockPos pos, Direction face, boolean sneaking) {
        // Hand and sneak state are set on every call, so nothing from an earlier use carries over.
        player.setItemInHand(held);
        player.setShiftKeyDown(sneaking);
        return player.useItemOn(pos, face);
    }

    InteractionResult wrench(BlockPos pos, Direction face, boolean sneaking) {
        return use(new ItemStack(BetterPipe.WRENCH.get()), pos, face, sneaking);
    }

    /**
     * This reads the connection state stored in the block state for that side, such as NONE,
     * NORMAL or EXTRACT.
     */
    PipeConnection face(BlockPos pos, Direction side) { return level.getBlockState(pos).getValue(PipeBlock.connection(side)); }

    ExtractorEntity pipe(BlockPos pos) { return (ExtractorEntity) level.getBlockEntity(pos); }

    static int count(ChestBlockEntity chest, Item item) {
        int total = 0;
        // The count adds up every slot that holds the item, so split stacks are all counted.
        for (int i = 0; i < chest.getSlots(); i++) if (chest.getStackInSlot(i).is(item)) total += chest.getStackInSlot(i).getCount();
        return total;
    }

    /** A source chest, pipes along x from 1 to length, and a target chest after them, extracting at the source. */
    ChestBlockEntity[] line(int length, ItemStack... stacks) { return line(0, length, stacks); }

    /**
     * z lets one host hold several parallel lines.
     */
    ChestBlockEntity[] line(int z, int length, ItemStack... stacks) {
        var source = chest(new BlockPos(0, 64, z), stacks);
        for (int x = 1; x <= length; x++) pipes(new BlockPos(x, 64, z));
        var target = chest(new BlockPos(length + 1, 64, z));
        // The sneaking wrench click on the west face of the pipe at x=1 turns on extraction from
        // the source chest at x=0.
        wrench(new BlockPos(1, 64, z), Direction.WEST, true);
        return new ChestBlockEntity[] {source, target};
    }

    /** A host whose server config file holds the given lines. */
    static Harness withConfig(Path run, String lines) throws IOException {
        Files.createDirectories(run.resolve("serverconfig"));
        // The lines are written as they are, so the caller supplies valid TOML.
        Files.writeString(run.resolve("serverconfig/rn_better_pipe-server.toml"), lines);
        return new Harness(run);
    }

    @Override public void close() { server.stop(); }
}
