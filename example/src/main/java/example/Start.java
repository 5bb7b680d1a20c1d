// The start: plays the host's part. Boots the stand-in, loads the mod, builds chest -> three pipes -> chest,
// turns on extraction with the wrench as a sneaking player, ticks, and prints both chests and the stats line.
package example;

import java.nio.file.Path;
import java.util.stream.IntStream;

import dev.rn.betterpipe.BetterPipe;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class Start {
    public static void main(String[] args) {
        MinecraftServer server = MinecraftServer.start(Path.of("run"));
        var level = server.overworld();
        var player = server.addPlayer();
        BlockPos source = new BlockPos(0, 64, 0);
        BlockPos target = new BlockPos(4, 64, 0);
        level.setBlock(source, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(target, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        var from = (ChestBlockEntity) level.getBlockEntity(source);
        var to = (ChestBlockEntity) level.getBlockEntity(target);
        from.setItem(0, new ItemStack(Items.COBBLESTONE, 10));
        from.setItem(1, new ItemStack(Items.DIAMOND, 3));

        // Each click on the east face of the last block places the next pipe beside it.
        player.setItemInHand(new ItemStack(BetterPipe.PIPE.get(), 3));
        for (int x = 0; x < 3; x++) player.useItemOn(new BlockPos(x, 64, 0), Direction.EAST);
        player.setItemInHand(new ItemStack(BetterPipe.WRENCH.get()));
        player.setShiftKeyDown(true);
        player.useItemOn(new BlockPos(1, 64, 0), Direction.WEST);
        System.out.println("wrench: " + String.join("; ", player.messages));

        print("before", from, to);
        server.tick(100);
        print("after 100 ticks", from, to);
        var op = server.createCommandSourceStack(2);
        server.getCommands().performCommand(op, "nerdpipes stats");
        op.messages.forEach(System.out::println);
        server.stop();
    }

    private static void print(String when, ChestBlockEntity from, ChestBlockEntity to) {
        System.out.println(when + ": source " + contents(from) + " | target " + contents(to));
    }

    private static String contents(ChestBlockEntity chest) {
        return IntStream.range(0, chest.getSlots()).mapToObj(chest::getStackInSlot)
                .filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList().toString();
    }
}
