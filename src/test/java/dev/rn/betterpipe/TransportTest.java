/*
 * Checks the basic tier's pace: 4 items per move and one move every 20 ticks until the source runs
 * dry.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class TransportTest {
    @Test
    void basicTierMovesFourEveryTwentyTicks() {
        try (var host = new Harness()) {
            var chests = host.line(3, new ItemStack(Items.COBBLESTONE, 10));
            int ticks = 0;
            while (Harness.count(chests[1], Items.COBBLESTONE) == 0 && ticks++ < 40) host.server.tick();
            assertEquals(4, Harness.count(chests[1], Items.COBBLESTONE));
            host.server.tick(19);
            assertEquals(4, Harness.count(chests[1], Items.COBBLESTONE));
            host.server.tick();
            assertEquals(8, Harness.count(chests[1], Items.COBBLESTONE));
            host.server.tick(20);
            // The third move carries only the 2 left in the source: 4 + 4 + 2 = 10.
            assertEquals(10, Harness.count(chests[1], Items.COBBLESTONE));
            assertEquals(0, Harness.count(chests[0], Items.COBBLESTONE));
        }
    }
}
