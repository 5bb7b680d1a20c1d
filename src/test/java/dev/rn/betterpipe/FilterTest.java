/*
 * Drives the item filter as a player would and checks what ends up in the pipe's per-face
 * settings. Most cases build a line with Harness, so the pipe at PIPE extracts on its west face
 * from the source chest. They then open the filter there and act through menu clicks, menu
 * buttons, the screen or JEI ghost drags. Both the server menu and its client copy are checked.
 * The last two cases skip the world: they build an ExtractorEntity directly and call its setters
 * to check how items and fluids are accepted.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.rn.betterpipe.client.ItemFilterScreen;
import mezz.jei.gui.GhostDrag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

class FilterTest {
    /**
     * This is the first pipe of every line Harness builds, and its west face is the extracting
     * one.
     */
    private static final BlockPos PIPE = new BlockPos(1, 64, 0);
    /** Where ItemFilterScreen's 220x256 image starts on the host's 427x240 screen. */
    private static final int LEFT = (427 - 220) / 2, TOP = (240 - 256) / 2;

    /** Opens the filter on the extracting west face of the first pipe of a line. */
    private static ItemFilterMenu open(Harness host) {
        // The west face points at the source chest at x=0. The cast holds only after a menu has
        // opened; if none opened, containerMenu is null and so is the result.
        host.use(new ItemStack(BetterPipe.FILTER.get()), PIPE, Direction.WEST, false);
        return (ItemFilterMenu) host.player.containerMenu;
    }

    private static void place(Harness host, int slot, ItemStack carried) {
        // Putting a stack on the cursor and then left-clicking the slot matches a player dropping
        // a held stack into it.
        host.player.containerMenu.setCarried(carried);
        host.player.handleContainerClick(slot, 0, ClickType.PICKUP);
    }

    /**
     * As the cases show, ids 0 to 3 cycle the filter mode, toggle component matching, cycle
     * distribution, and switch between item and fluid samples.
     */
    private static void button(ItemFilterMenu menu, int id) { Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Test
    void filterOpensMenusOnlyOnAnExtractingFace() {
        try (var host = new Harness()) {
            // No stacks are given, so both chests start empty.
            host.line(2);
            // The east face joins the next pipe and does not extract, so no menu opens. Index 1 is
            // checked because the wrench click inside line sent the first message.
            host.use(new ItemStack(BetterPipe.FILTER.get()), PIPE, Direction.EAST, false);
            assertNull(host.player.containerMenu);
            assertEquals("Filters only work on an extracting side", host.player.messages.get(1));
            var menu = open(host);
            // The client player gets its own copy of the menu, bound to the same pipe and side,
            // and the client shows an ItemFilterScreen.
            var client = assertInstanceOf(ItemFilterMenu.class, host.player.clientPlayer().containerMenu);
            assertEquals(List.of(PIPE, Direction.WEST), List.of(menu.pipePos(), menu.side()));
            assertEquals(List.of(PIPE, Direction.WEST), List.of(client.pipePos(), client.side()));
            assertInstanceOf(ItemFilterScreen.class, Minecraft.getInstance().screen);
        }
    }

    @Test
    void upgradeSlotRaisesTheBatch() {
        try (var host = new Harness()) {
            var chests = host.line(2, new ItemStack(Items.COBBLESTONE, 40));
            open(host);
            // Slot 0 is the upgrade slot, and putting an improved upgrade there changes the face's
            // tier at once.
            place(host, 0, new ItemStack(BetterPipe.IMPROVED_UPGRADE.get()));
            assertEquals(PipeTier.IMPROVED, host.pipe(PIPE).settings(Direction.WEST).tier());
            host.server.tick(10);
            // 16 of the 40 arrive within 10 ticks, more than the basic rate of 4 items every 20
            // ticks would move.
            assertEquals(16, Harness.count(chests[1], Items.COBBLESTONE));
        }
    }

    @Test
    void whitelistSampleLetsOnlyThatItemThrough() {
        try (var host = new Harness()) {
            var chests = host.line(2, new ItemStack(Items.COBBLESTONE, 4), new ItemStack(Items.DIAMOND, 4));
            var menu = open(host);
            // Slot 1 takes the filter item; without one, the face passes everything, as
            // itemFilterRules shows.
            place(host, 1, new ItemStack(BetterPipe.FILTER.get()));
            var held = new ItemStack(Items.DIAMOND, 3);
            // Slot 2 is sample 0. The placed stack of 3 is recorded as a single diamond and the
            // held stack stays at 3, so a sample never takes the player's items.
            place(host, 2, held);
            assertEquals(3, held.getCount());
            assertEquals("1 minecraft:diamond", host.pipe(PIPE).settings(Direction.WEST).filterStack(0).toString());
            // One press moves the mode from OFF to WHITELIST.
            button(menu, 0);
            host.server.tick(60);
            // After 60 ticks all 4 diamonds have reached the target and none of the cobblestone
            // has.
            assertEquals(List.of(0, 4), List.of(Harness.count(chests[1], Items.COBBLESTONE), Harness.count(chests[1], Items.DIAMOND)));
            // A right click clears the sample.
            host.player.handleContainerClick(2, 1, ClickType.PICKUP);
            assertTrue(host.pipe(PIPE).settings(Direction.WEST).filterStack(0).isEmpty());
        }
    }

    @Test
    void buttonsShiftClickCloseAndValidity() {
        try (var host = new Harness()) {
            host.line(2);
            var menu = open(host);
            // This is the client copy, used to check that each button result is synced.
            var client = (ItemFilterMenu) host.player.clientPlayer().containerMenu;
            var face = host.pipe(PIPE).settings(Direction.WEST);
            button(menu, 0);
            button(menu, 0);
            button(menu, 1);
            button(menu, 2);
            // Two presses of button 0 go OFF, then WHITELIST, then BLACKLIST. Button 1 turns
            // component matching off. Button 2 moves distribution from round robin to nearest.
            assertEquals(List.of(PipeFilterMode.BLACKLIST, false, PipeDistribution.NEAREST), List.of(face.filterMode(false), face.matchComponents(), face.distribution()));
            // The client sees the synced values as numbers: mode 2 for blacklist and distribution
            // 1 for nearest.
            assertEquals(List.of(2, false, 1), List.of(client.filterModeValue(), client.matchesComponents(), client.distributionValue()));
            // After switching to fluid samples, the screen shows the fluid mode, which is still
            // OFF (0) because item and fluid modes are stored separately.
            button(menu, 3);
            assertTrue(client.showingFluidSamples());
            assertEquals(0, client.filterModeValue());

            // Inventory slot 9 is menu slot 11; shift-click moves upgrades only.
            host.player.getInventory().setItem(9, new ItemStack(BetterPipe.ADVANCED_UPGRADE.get()));
            host.player.getInventory().setItem(10, new ItemStack(Items.DIAMOND));
            // Shift-clicking the upgrade moves it into upgrade slot 0; the diamond in menu slot 12
            // is not an upgrade and stays where it is.
            host.player.handleContainerClick(11, 0, ClickType.QUICK_MOVE);
            host.player.handleContainerClick(12, 0, ClickType.QUICK_MOVE);
            assertTrue(host.player.getInventory().getItem(9).isEmpty());
            assertTrue(host.player.getInventory().getItem(10).is(Items.DIAMOND));
            assertTrue(client.slots.get(0).getItem().is(BetterPipe.ADVANCED_UPGRADE.get()));
            // After the menu closes, the face keeps the shift-clicked upgrade and reads ADVANCED.
            host.player.closeContainer();
            assertEquals(PipeTier.ADVANCED, face.tier());

            open(host);
            // Moving the player to z=12, away from the pipe, makes the menu invalid, so the next
            // tick closes it.
            host.player.setPos(2, 64, 12);
            host.server.tick();
            assertNull(host.player.containerMenu);
            host.player.setPos(2, 64, 2);
            open(host);
            // A sneaking wrench click toggles extraction off this face, so the next tick closes
            // the menu it was opened for.
            host.wrench(PIPE, Direction.WEST, true);
            host.server.tick();
            assertNull(host.player.containerMenu);
        }
    }

    @Test
    void twoMenusOnOneFaceNeitherDuplicateNorLoseTheUpgrade() {
        try (var host = new Harness()) {
            host.line(2);
            open(host);
            place(host, 0, new ItemStack(BetterPipe.IMPROVED_UPGRADE.get()));
            // A second player at the same spot opens a menu on the same face, so two menus share
            // one upgrade slot.
            var other = host.server.addPlayer();
            other.setPos(2, 64, 2);
            other.setItemInHand(new ItemStack(BetterPipe.FILTER.get()));
            other.useItemOn(PIPE, Direction.WEST);
            var face = host.pipe(PIPE).settings(Direction.WEST);

            // The host takes the upgrade onto its cursor. The other menu then finds the slot empty
            // and picks up nothing, so only one upgrade exists, and the face reads BASIC after the
            // other player closes.
            host.player.handleContainerClick(0, 0, ClickType.PICKUP);
            assertTrue(host.player.containerMenu.getCarried().is(BetterPipe.IMPROVED_UPGRADE.get()));
            other.handleContainerClick(0, 0, ClickType.PICKUP);
            assertTrue(other.containerMenu.getCarried().isEmpty());
            other.closeContainer();
            assertEquals(PipeTier.BASIC, face.tier());

            // After the other player reopens, the host clicks its carried upgrade back into slot
            // 0. Closing the other menu must not write back its stale empty slot, so the tier
            // returns to IMPROVED.
            other.useItemOn(PIPE, Direction.WEST);
            host.player.handleContainerClick(0, 0, ClickType.PICKUP);
            other.closeContainer();
            assertEquals(PipeTier.IMPROVED, face.tier());
        }
    }

    @Test
    void screenShowsLabelsAndSendsButtons() {
        try (var host = new Harness()) {
            host.line(2);
            open(host);
            var screen = (ItemFilterScreen) Minecraft.getInstance().screen;
            // GuiGraphics collects each string drawn into drawn, which the asserts search.
            var graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0);
            // The defaults read: mode off, component matching on, round robin distribution.
            assertTrue(graphics.drawn.containsAll(List.of("Mode: Off", "Components: Match item data", "Distribution: Round Robin", "Items", "Filter", "Inventory")));
            // This point on the screen lands on the mode button, which moves the face's item mode
            // from off to whitelist.
            screen.mouseClicked(LEFT + 10, TOP + 100, 0);
            assertEquals(PipeFilterMode.WHITELIST, host.pipe(PIPE).settings(Direction.WEST).filterMode(false));
            graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0);
            assertTrue(graphics.drawn.contains("Mode: Whitelist"));
        }
    }

    @Test
    void jeiDragStoresSamplesOfTheShownKind() {
        try (var host = new Harness()) {
            host.line(2);
            var menu = open(host);
            var screen = (ItemFilterScreen) Minecraft.getInstance().screen;
            var face = host.pipe(PIPE).settings(Direction.WEST);
            // The point lies 2 pixels inside the slot at LEFT+168, TOP+37, which takes sample
            // index 1.
            int x = LEFT + 150 + 18 + 2, y = TOP + 37 + 2;
            // The dragged 5 diamonds are stored as a single-item sample.
            assertTrue(GhostDrag.INSTANCE.drop(screen, new ItemStack(Items.DIAMOND, 5), x, y));
            assertEquals("1 minecraft:diamond", face.filterStack(1).toString());
            // While item samples are shown, the screen refuses a fluid drop.
            assertFalse(GhostDrag.INSTANCE.drop(screen, new FluidStack(Fluids.WATER, 1000), x, y));

            button(menu, 3);
            // After switching to fluids, lava is stored as a 1 mB sample and an item drop is
            // refused.
            assertTrue(GhostDrag.INSTANCE.drop(screen, new FluidStack(Fluids.LAVA, 1000), x, y));
            assertEquals("1 mB minecraft:lava", face.fluidFilterStack(1).toString());
            assertFalse(GhostDrag.INSTANCE.drop(screen, new ItemStack(Items.COBBLESTONE), x, y));

            button(menu, 3);
            // Neither send fills sample 2: the first targets the east face, which does not
            // extract, and the second targets index 9.
            FilterSamplePayload.send(FilterSamplePayload.forItem(PIPE, Direction.EAST, 2, new ItemStack(Items.STICK)));
            FilterSamplePayload.send(FilterSamplePayload.forItem(PIPE, Direction.WEST, 9, new ItemStack(Items.STICK)));
            assertTrue(face.filterStack(2).isEmpty());
        }
    }

    @Test
    void itemFilterRules() {
        try (var host = new Harness()) {
            // This entity is never placed; face is read back after each setter, and each assert
            // shows the setters changing what face accepts.
            var pipe = new ExtractorEntity(PIPE, BetterPipe.PIPE.get().defaultBlockState());
            var face = pipe.settings(Direction.UP);
            var diamond = new ItemStack(Items.DIAMOND);
            var redDiamond = new ItemStack(Items.DIAMOND);
            redDiamond.set(DataComponents.BASE_COLOR, DyeColor.RED);
            pipe.setFilterMode(Direction.UP, false, PipeFilterMode.WHITELIST);
            // A whitelist only takes effect once a filter item sits in port slot 1; until then
            // everything passes.
            assertTrue(face.accepts(diamond), "no filter item: everything passes");
            pipe.setPortSlot(Direction.UP, 1, new ItemStack(BetterPipe.FILTER.get()));
            assertFalse(face.accepts(diamond), "empty whitelist");
            pipe.setFilterStack(Direction.UP, 4, diamond);
            // Component matching is on by default, so a diamond carrying a base colour does not
            // match the plain diamond sample.
            assertEquals(List.of(true, false, false), List.of(face.accepts(diamond), face.accepts(redDiamond), face.accepts(new ItemStack(Items.STICK))));
            // With matching off, only the item type is compared, so the coloured diamond matches.
            pipe.setMatchComponents(Direction.UP, false);
            assertTrue(face.accepts(redDiamond));
            pipe.setFilterMode(Direction.UP, false, PipeFilterMode.BLACKLIST);
            // A blacklist blocks both diamonds, matched by type since component matching is still
            // off, and passes the stick.
            assertEquals(List.of(false, false, true), List.of(face.accepts(diamond), face.accepts(redDiamond), face.accepts(new ItemStack(Items.STICK))));
            pipe.setFilterMode(Direction.UP, false, PipeFilterMode.OFF);
            assertTrue(face.accepts(diamond));
            pipe.setFilterStack(Direction.UP, 4, ItemStack.EMPTY);
            pipe.setFilterMode(Direction.UP, false, PipeFilterMode.BLACKLIST);
            // With the sample cleared, an empty blacklist blocks nothing.
            assertTrue(face.accepts(diamond), "empty blacklist");
        }
    }

    @Test
    void fluidFilterRules() {
        try (var host = new Harness()) {
            var pipe = new ExtractorEntity(PIPE, BetterPipe.PIPE.get().defaultBlockState());
            var face = pipe.settings(Direction.UP);
            var water = new FluidStack(Fluids.WATER, 1000);
            var lava = new FluidStack(Fluids.LAVA, 1000);
            // The true argument sets the fluid mode, which is separate from the item mode set in
            // itemFilterRules.
            pipe.setFilterMode(Direction.UP, true, PipeFilterMode.WHITELIST);
            assertTrue(face.accepts(lava), "no filter item: everything passes");
            pipe.setPortSlot(Direction.UP, 1, new ItemStack(BetterPipe.FILTER.get()));
            assertFalse(face.accepts(lava), "empty whitelist");
            pipe.setFluidFilterStack(Direction.UP, 0, water);
            assertEquals(List.of(true, false), List.of(face.accepts(water), face.accepts(lava)));
            // The item mode is separate from the fluid mode.
            assertTrue(face.accepts(new ItemStack(Items.STICK)));
            pipe.setMatchComponents(Direction.UP, false);
            pipe.setFilterMode(Direction.UP, true, PipeFilterMode.BLACKLIST);
            // With matching off, a water blacklist blocks water and passes lava.
            assertEquals(List.of(false, true), List.of(face.accepts(water), face.accepts(lava)));
            pipe.setFilterMode(Direction.UP, true, PipeFilterMode.OFF);
            assertTrue(face.accepts(water));
        }
    }
}
