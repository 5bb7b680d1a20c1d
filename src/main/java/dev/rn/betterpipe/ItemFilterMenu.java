/*
 * Backs the screen for one extracting face of a pipe. Two real slots hold that face's upgrade and
 * filter item. Nine display-only slots show the face's item or fluid samples, and four synced data
 * slots carry the filter mode, component matching, distribution and which sample kind is on
 * screen. The equipment slots are copied from the pipe's per-face settings when the menu opens and
 * again before every click, and the listener writes them back. Sample clicks, JEI samples and
 * buttons write straight to the pipe, while setGhostDisplay only changes the local icon.
 */
package dev.rn.betterpipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/** Filter samples for one extracting pipe face, plus its upgrade and filter item slots. */
public final class ItemFilterMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices are 0 for the upgrade, 1 for the filter item and 2 to 10 for samples. That
     * makes PLAYER_START 11 and SLOT_COUNT 11 + 36 = 47, with the player's inventory filling 11 to
     * 46.
     */
    private static final int UPGRADE_SLOT = 0;
    private static final int FILTER_ITEM_SLOT = 1;
    private static final int FIRST_GHOST_SLOT = 2;
    private static final int PLAYER_START = FIRST_GHOST_SLOT + 9;
    private static final int SLOT_COUNT = PLAYER_START + 36;

    private final BlockPos pos;
    private final Direction side;
    private final Level level;
    private final ExtractorEntity entity;
    /**
     * Local copy of the face's upgrade and filter item; its listener writes every change back to
     * the pipe.
     */
    private final SimpleContainer equipment = new SimpleContainer(2);
    /**
     * Icons only, either item copies or filled buckets for fluids; the pipe settings hold the real
     * sample data.
     */
    private final SimpleContainer ghosts = new SimpleContainer(9);
    private final DataSlot mode = DataSlot.standalone();
    private final DataSlot components = DataSlot.standalone();
    private final DataSlot distribution = DataSlot.standalone();
    /**
     * Switches between the item and fluid sample views. It lives only in this menu and starts at
     * 0, so each opening begins on items.
     */
    private final DataSlot sampleFluids = DataSlot.standalone();
    /**
     * Keeps the equipment listener quiet while the constructor or reloadEquipment seeds the slots
     * from the pipe, so loading the settings does not write them straight back.
     */
    private boolean initializing = true;

    /**
     * Client-side constructor: reads the block position and then the face as a 3D data value byte,
     * and looks the pipe up in the client's own level.
     */
    public ItemFilterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, data.readBlockPos(), Direction.from3DDataValue(data.readByte()), inventory.player.level());
    }

    private ItemFilterMenu(int id, Inventory inventory, BlockPos pos, Direction side, Level level) {
        // Any other block entity leaves entity null; the menu then shows empty slots, reports
        // defaults and ignores edits.
        this(id, inventory, pos, side, level.getBlockEntity(pos) instanceof ExtractorEntity be ? be : null);
    }

    public ItemFilterMenu(int id, Inventory inventory, BlockPos pos, Direction side, ExtractorEntity entity) {
        super(BetterPipe.FILTER_MENU.get(), id);
        this.pos = pos;
        this.side = side;
        this.level = inventory.player.level();
        this.entity = entity;

        // Stacks are copied so the menu's containers never share an instance with the pipe's
        // settings. Samples start in item view because sampleFluids is still 0.
        if (entity != null) {
            var settings = entity.settings(side);
            equipment.setItem(UPGRADE_SLOT, settings.upgrade().copy());
            equipment.setItem(FILTER_ITEM_SLOT, settings.filterItem().copy());
            for (int i = 0; i < 9; i++) ghosts.setItem(i, sampleIcon(i, false));
        }
        // Any change to either equipment slot rewrites both of them on the pipe; the initializing
        // flag skips this while the slots are being seeded.
        equipment.addListener(container -> {
            if (!initializing && entity != null) {
                entity.setPortSlot(side, UPGRADE_SLOT, equipment.getItem(UPGRADE_SLOT));
                entity.setPortSlot(side, FILTER_ITEM_SLOT, equipment.getItem(FILTER_ITEM_SLOT));
            }
        });
        addSlot(new Slot(equipment, UPGRADE_SLOT, 54, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof PipeUpgradeItem; }
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(equipment, FILTER_ITEM_SLOT, 94, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(BetterPipe.FILTER.get()); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int i = 0; i < 9; i++) {
            int sample = i;
            // The ghost slots form a 3 by 3 grid. Refusing place and pickup keeps vanilla slot
            // logic from moving real items in or out, which leaves clicked to store samples as
            // copies.
            addSlot(new Slot(ghosts, i, 150 + (i % 3) * 18, 37 + (i / 3) * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public int getMaxStackSize() { return 1; }
                @Override public void setByPlayer(ItemStack stack) {
                    super.setByPlayer(stack);
                    if (entity != null) entity.setFilterStack(side, sample, stack);
                }
            });
        }
        // The main inventory rows (player indices 9 to 35) come first, at menu slots 11 to 37,
        // then the hotbar (0 to 8) at 38 to 46.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 29 + col * 18, 180 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 29 + col * 18, 234));
        // Data slots are synced by the order they are added, so this order must be the same on
        // both sides.
        addDataSlot(mode);
        addDataSlot(components);
        addDataSlot(distribution);
        addDataSlot(sampleFluids);
        // Cleared only once the slots exist, so later equipment changes reach the pipe.
        // refreshData then fills the data slots for item view.
        initializing = false;
        refreshData();
    }

    /** Another menu on the same face may have changed the pipe, so the slots are read from it again. */
    private void reloadEquipment() {
        if (entity == null) return;
        // Raising the flag stops these two setItem calls from firing the listener and writing the
        // same values back.
        initializing = true;
        equipment.setItem(UPGRADE_SLOT, settings().upgrade().copy());
        equipment.setItem(FILTER_ITEM_SLOT, settings().filterItem().copy());
        initializing = false;
    }

    private ExtractorEntity.FaceSettings settings() { return entity == null ? null : entity.settings(side); }

    private void refreshData() {
        // The filter mode is read for whichever sample kind is showing, so toggling the view
        // changes the mode the client sees. Without a pipe the defaults are OFF, components on and
        // round robin.
        mode.set(settings() == null ? PipeFilterMode.OFF.ordinal()
                : settings().filterMode(sampleFluids.get() != 0).ordinal());
        components.set(settings() == null || settings().matchComponents() ? 1 : 0);
        distribution.set(settings() == null ? PipeDistribution.ROUND_ROBIN.ordinal()
                : settings().distribution().ordinal());
    }

    public int filterModeValue() { return mode.get(); }
    public boolean matchesComponents() { return components.get() != 0; }
    public int distributionValue() { return distribution.get(); }
    public boolean showingFluidSamples() { return sampleFluids.get() != 0; }
    public Direction side() { return side; }
    public BlockPos pipePos() { return pos; }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (settings() == null || !stillValid(player)) return false;
        // Button 0 cycles the filter mode of the kind on screen, 1 flips component matching, and 2
        // cycles distribution. Button 3 only switches the view and reloads the icons; any other id
        // returns false.
        if (button == 0) entity.setFilterMode(side, showingFluidSamples(),
                settings().filterMode(showingFluidSamples()).next());
        else if (button == 1) entity.setMatchComponents(side, !settings().matchComponents());
        else if (button == 2) entity.setDistribution(side, settings().distribution().next());
        else if (button == 3) {
            sampleFluids.set(showingFluidSamples() ? 0 : 1);
            refreshGhostDisplay();
        } else return false;
        // Recomputed after every accepted button so that broadcastChanges pushes the pipe's new
        // settings.
        refreshData();
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Reloaded first so that a change made to this face through another open menu is not
        // overwritten by stale equipment slots.
        reloadEquipment();
        // Only pickup and quick-move clicks on the nine sample slots are intercepted. Every other
        // click type on them, and every click elsewhere, goes to the vanilla handling.
        if (slotId < FIRST_GHOST_SLOT || slotId >= PLAYER_START
                || (type != ClickType.PICKUP && type != ClickType.QUICK_MOVE)) {
            super.clicked(slotId, button, type, player);
            return;
        }
        if (entity == null || !stillValid(player)) return;
        int sampleSlot = slotId - FIRST_GHOST_SLOT;
        // A left click with a held stack sets the sample without using anything up. Example: menu
        // slot 5 is sample 3. In fluid view the held item must contain a fluid or nothing changes;
        // otherwise a one-item copy is stored.
        if (button == 0 && !getCarried().isEmpty()) {
            if (showingFluidSamples()) {
                var fluid = FluidUtil.getFluidContained(getCarried()).orElse(FluidStack.EMPTY);
                if (!fluid.isEmpty()) {
                    entity.setFluidFilterStack(side, sampleSlot, fluid);
                    ghosts.setItem(sampleSlot, fluidIcon(fluid));
                }
            } else {
                var sample = getCarried().copyWithCount(1);
                ghosts.setItem(sampleSlot, sample);
                entity.setFilterStack(side, sampleSlot, sample);
            }
        } else if (button == 1 || getCarried().isEmpty()) {
            // A right click, or any click with an empty hand, clears that sample for the kind on
            // screen.
            ghosts.setItem(sampleSlot, ItemStack.EMPTY);
            if (showingFluidSamples()) entity.setFluidFilterStack(side, sampleSlot, FluidStack.EMPTY);
            else entity.setFilterStack(side, sampleSlot, ItemStack.EMPTY);
        }
        broadcastChanges();
    }

    private ItemStack sampleIcon(int slot, boolean fluids) {
        if (settings() == null) return ItemStack.EMPTY;
        // Fluid samples appear as filled buckets; item samples are copied so the ghost container
        // does not share the pipe's stack.
        return fluids ? fluidIcon(settings().fluidFilterStack(slot)) : settings().filterStack(slot).copy();
    }

    private static ItemStack fluidIcon(FluidStack fluid) {
        return fluid.isEmpty() ? ItemStack.EMPTY : FluidUtil.getFilledBucket(fluid);
    }

    private void refreshGhostDisplay() {
        for (int i = 0; i < 9; i++) ghosts.setItem(i, sampleIcon(i, showingFluidSamples()));
    }

    /** Displays a sample locally without writing it into the pipe data. */
    public void setGhostDisplay(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 9) ghosts.setItem(slot, stack.copy());
    }

    /** Writes selected JEI ingredient data into this face's pipe-owned sample slot. */
    public void acceptJeiItemSample(int slot, ItemStack stack) {
        // Ignored in fluid view or for slots outside 0 to 8; only one item of the given stack is
        // stored.
        if (entity == null || slot < 0 || slot >= 9 || showingFluidSamples()) return;
        var sample = stack.copyWithCount(1);
        entity.setFilterStack(side, slot, sample);
        ghosts.setItem(slot, sample);
        broadcastChanges();
    }

    public void acceptJeiFluidSample(int slot, FluidStack fluid) {
        if (entity == null || slot < 0 || slot >= 9 || !showingFluidSamples()) return;
        // Keeps the fluid type with an amount of 1; ignored while item samples are shown.
        var sample = fluid.copyWithAmount(1);
        entity.setFluidFilterStack(side, slot, sample);
        ghosts.setItem(slot, fluidIcon(sample));
        broadcastChanges();
    }

    @Override public boolean stillValid(Player player) {
        // The menu closes if the player is gone, the block entity at the position is not this same
        // instance, the block is no longer a pipe, or the face stopped extracting. It also closes
        // once the player is more than 8 blocks (64 squared) from the block centre.
        return !player.isRemoved()
                && level.getBlockEntity(pos) == entity
                && level.getBlockState(pos).getBlock() instanceof PipeBlock
                && PipeBlock.extracts(level.getBlockState(pos), side)
                && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        // Runs on the server only, and only while this same pipe still extracts on this face.
        if (!level.isClientSide && entity != null
                && level.getBlockEntity(pos) == entity
                && level.getBlockState(pos).getBlock() instanceof PipeBlock
                && PipeBlock.extracts(level.getBlockState(pos), side)) {
            // Reloading first makes the write-back carry the pipe's current items rather than the
            // copy this menu last held.
            reloadEquipment();
            entity.setPortSlot(side, UPGRADE_SLOT, equipment.getItem(UPGRADE_SLOT));
            entity.setPortSlot(side, FILTER_ITEM_SLOT, equipment.getItem(FILTER_ITEM_SLOT));
        }
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move items only out of the player inventory (11 to 46). Shift-clicking the
        // upgrade, filter or sample slots moves nothing.
        if (index < PLAYER_START || index >= SLOT_COUNT) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        // Upgrades can only go to slot 0 and filter items only to slot 1, each holding one; any
        // other item stays where it is.
        if (stack.getItem() instanceof PipeUpgradeItem) {
            if (!moveItemStackTo(stack, UPGRADE_SLOT, FILTER_ITEM_SLOT, false)) return ItemStack.EMPTY;
        } else if (stack.is(BetterPipe.FILTER.get())) {
            if (!moveItemStackTo(stack, FILTER_ITEM_SLOT, FIRST_GHOST_SLOT, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) source.set(ItemStack.EMPTY); else source.setChanged();
        // Returning the pre-move copy tells the vanilla quick-move loop that something moved,
        // while EMPTY stops it.
        return original;
    }
}
