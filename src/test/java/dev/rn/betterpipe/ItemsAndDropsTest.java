/*
 * Checks the mod's items as a player sees them and what a broken pipe gives back. The cases cover
 * the creative tab's contents and order, tooltips read through appendHoverText, and the tint
 * colours the client reports for a pipe block and pipe item. A dyed pipe keeps its colour through
 * a break, the drop and placing it again. A broken extracting pipe drops its buffer, upgrade and
 * filter and leaves the network's schedule.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class ItemsAndDropsTest {
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // An empty tooltip context and the normal flag are enough for these lines, which come from
        // the lang file.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void creativeTabListsItsFiveItems() {
        try (var host = new Harness()) {
            var tab = BetterPipe.TAB.get();
            assertEquals("Better Pipe", tab.getDisplayName().getString());
            assertTrue(tab.getIconItem().is(BetterPipe.PIPE.get().asItem()));
            // The tab lists exactly these five items in this order, with the basic pipe first.
            assertEquals(List.of(BetterPipe.PIPE.get().asItem(), BetterPipe.IMPROVED_UPGRADE.get(), BetterPipe.ADVANCED_UPGRADE.get(),
                    BetterPipe.WRENCH.get(), BetterPipe.FILTER.get()), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        }
    }

    @Test
    void tooltipsResolveFromTheLangFile() {
        try (var host = new Harness()) {
            String hint = "Wrench: click a side to block it, sneak-click to toggle extraction";
            // An undyed pipe shows its move rate, a default colour line and the wrench hint, in
            // that order.
            assertEquals(List.of("Moves 4 items every 20 ticks", "Colour: default", hint), tooltip(new ItemStack(BetterPipe.PIPE.get())));
            assertEquals(List.of(hint), tooltip(new ItemStack(BetterPipe.WRENCH.get())));
            assertEquals(List.of("Use on an extracting side to set its filter"), tooltip(new ItemStack(BetterPipe.FILTER.get())));
            // The upgrade tooltip gives its batch in both items and millibuckets, followed by
            // where it goes.
            assertEquals(List.of("Upgrade: 64 items / 16000 mB every 4 ticks", "Place in the upgrade slot of an extracting side's filter"),
                    tooltip(new ItemStack(BetterPipe.ADVANCED_UPGRADE.get())));
        }
    }

    @Test
    void colourSurvivesBreakingAndPlacing() {
        try (var host = new Harness()) {
            BlockPos pos = new BlockPos(1, 64, 0), next = new BlockPos(5, 64, 0);
            var client = Minecraft.getInstance();
            host.pipes(pos);
            // An undyed pipe tints grey. The item colour carries a full alpha byte (0xFF) that the
            // block colour lacks.
            assertEquals(0x808080, client.getBlockColor(pos, 0));
            assertEquals(0xFF808080, client.getItemColor(new ItemStack(BetterPipe.PIPE.get()), 0));
            host.use(new ItemStack(Items.DYES.get(DyeColor.LIME)), pos, Direction.UP, false);
            // After the lime dye the block tint is the dye's diffuse colour.
            int lime = DyeColor.LIME.getTextureDiffuseColor();
            assertEquals(lime, client.getBlockColor(pos, 0));

            // Passing true makes the block drop its items, which the level records in drops().
            host.level.destroyBlock(pos, true);
            assertEquals(1, host.level.drops().size());
            ItemStack dropped = host.level.drops().get(0);
            assertTrue(dropped.is(BetterPipe.PIPE.get().asItem()));
            // The colour travels on the dropped item as its base colour component, which also sets
            // the item tint and the second tooltip line.
            assertEquals(DyeColor.LIME, dropped.get(DataComponents.BASE_COLOR));
            assertEquals(lime, client.getItemColor(dropped, 0));
            assertEquals("Colour: Lime", tooltip(dropped).get(1));

            // Placing that item at a new spot gives a pipe that is already lime.
            host.use(dropped, next, Direction.UP, false);
            assertEquals(DyeColor.LIME, host.pipe(next).dyeColor());
        }
    }

    @Test
    void breakingDropsContentsAndLeavesTheNetwork() {
        try (var host = new Harness()) {
            BlockPos pos = new BlockPos(1, 64, 0);
            host.chest(new BlockPos(0, 64, 0));
            host.pipes(pos);
            host.wrench(pos, Direction.WEST, true);
            var pipe = host.pipe(pos);
            // The west face now holds 5 diamonds in its buffer, an upgrade in port slot 0 and a
            // filter in port slot 1.
            pipe.setBuffer(Direction.WEST, new ItemStack(Items.DIAMOND, 5));
            pipe.setPortSlot(Direction.WEST, 0, new ItemStack(BetterPipe.IMPROVED_UPGRADE.get()));
            pipe.setPortSlot(Direction.WEST, 1, new ItemStack(BetterPipe.FILTER.get()));
            // Turning on extraction is what schedules the pipe.
            assertTrue(PipeNetworks.get(host.level).isScheduled(pipe));

            host.level.destroyBlock(pos, true);
            // The drops come in this order: the pipe item, the buffer, then the upgrade and filter
            // slots.
            assertEquals(List.of("1 rn_better_pipe:item_pipe", "5 minecraft:diamond", "1 rn_better_pipe:improved_pipe_upgrade", "1 rn_better_pipe:item_filter"),
                    host.level.drops().stream().map(ItemStack::toString).toList());
            // Breaking the pipe also takes it off the schedule.
            assertFalse(PipeNetworks.get(host.level).isScheduled(pipe));
        }
    }
}
