/*
 * Checks dye use on a placed pipe through Harness: the one player uses dye stacks on a pipe's top
 * face, and each case reads back the pipe's colour and the held stack's count. The first case
 * covers survival use, a repeat of the same colour and creative use. The second covers a player
 * who may not build.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class DyeTest {
    @Test
    void dyeColoursThePipeAndIsUsedUpOutsideCreative() {
        try (var host = new Harness()) {
            BlockPos pos = new BlockPos(1, 64, 0);
            host.pipes(pos);
            var red = new ItemStack(Items.DYES.get(DyeColor.RED), 2);
            // A new colour in survival recolours the pipe and takes one dye, so the stack goes
            // from 2 to 1.
            host.use(red, pos, Direction.UP, false);
            assertEquals(DyeColor.RED, host.pipe(pos).dyeColor());
            assertEquals(1, red.getCount());
            // The same colour again passes, and keeps the dye.
            host.use(red, pos, Direction.UP, false);
            assertEquals(1, red.getCount());

            // In creative the colour still changes, but the stack stays at 2 because useDye
            // shrinks the stack only for non-creative players.
            host.player.setGameMode(GameType.CREATIVE);
            var blue = new ItemStack(Items.DYES.get(DyeColor.BLUE), 2);
            host.use(blue, pos, Direction.UP, false);
            assertEquals(DyeColor.BLUE, host.pipe(pos).dyeColor());
            assertEquals(2, blue.getCount());
        }
    }

    @Test
    void aPlayerWhoMayNotBuildChangesNoColour() {
        try (var host = new Harness()) {
            BlockPos pos = new BlockPos(1, 64, 0);
            host.pipes(pos);
            // Adventure mode makes useDye return before changing anything, so the colour stays
            // null and the single dye is kept.
            host.player.setGameMode(GameType.ADVENTURE);
            var red = new ItemStack(Items.DYES.get(DyeColor.RED));
            host.use(red, pos, Direction.UP, false);
            assertNull(host.pipe(pos).dyeColor());
            assertEquals(1, red.getCount());
        }
    }
}
