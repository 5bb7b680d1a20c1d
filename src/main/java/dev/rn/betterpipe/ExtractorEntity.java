/*
 * Holds per-face configuration and one buffered item stack per face for a pipe block, and saves
 * both to NBT and syncs them to clients. Each of the six faces gets a FaceSettings on first use,
 * holding an upgrade item that decides its tier, a filter item that turns on the item and fluid
 * filter lists, filter modes and a distribution choice. Setters on the entity change a face, then
 * call markSettingsChanged so the chunk is saved and a block update carries the full tag to
 * clients. Buffer or tier changes on the server also ask PipeNetworks to refresh that port.
 * Loading reads the per-face layout or falls back to an older single-face layout, and onLoad then
 * grants tier upgrades once per extracting face.
 */
package dev.rn.betterpipe;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public final class ExtractorEntity extends BlockEntity implements MenuProvider {
    /**
     * Settings for one face. The filter lists only apply while slot 1 holds the registered FILTER
     * item; with no filter item, or with mode OFF, everything passes.
     */
    public static final class FaceSettings {
        private ItemStack upgrade = ItemStack.EMPTY;
        private ItemStack filterItem = ItemStack.EMPTY;
        /**
         * Nine filter slots. setFilter stores single-count copies, so stack size plays no part in
         * matching.
         */
        private final NonNullList<ItemStack> filters = NonNullList.withSize(9, ItemStack.EMPTY);
        private final NonNullList<FluidStack> fluidFilters = NonNullList.withSize(9, FluidStack.EMPTY);
        private PipeFilterMode filterMode = PipeFilterMode.OFF;
        private PipeFilterMode fluidFilterMode = PipeFilterMode.OFF;
        private PipeDistribution distribution = PipeDistribution.ROUND_ROBIN;
        /**
         * Defaults to true, and load keeps it true when the key is absent, so saves without the
         * key still compare components.
         */
        private boolean matchComponents = true;
        /**
         * Saved with the face so the one-time grant in migrateLegacyUpgrade still holds after a
         * reload.
         */
        private boolean tierUpgradeGiven;

        /**
         * Any item that is not a PipeUpgradeItem, including EMPTY, gives BASIC.
         */
        public PipeTier tier() {
            return upgrade.getItem() instanceof PipeUpgradeItem item
                ? item.tier()
                : PipeTier.BASIC;
        }

        public ItemStack upgrade() {
            return upgrade;
        }

        public ItemStack filterItem() {
            return filterItem;
        }

        public ItemStack filterStack(int slot) {
            return filters.get(slot);
        }

        public FluidStack fluidFilterStack(int slot) {
            return fluidFilters.get(slot);
        }

        public PipeFilterMode filterMode(boolean fluids) {
            return fluids ? fluidFilterMode : filterMode;
        }

        public PipeDistribution distribution() {
            return distribution;
        }

        public boolean matchComponents() {
            return matchComponents;
        }

        /**
         * Example: WHITELIST with a stone entry accepts stone and rejects dirt, and BLACKLIST does
         * the reverse. The scan stops at the first matching non-empty entry. With matchComponents
         * off, a renamed stone still matches a plain stone entry.
         */
        public boolean accepts(ItemStack stack) {
            if (!filterItem.is(BetterPipe.FILTER.get()) || filterMode == PipeFilterMode.OFF) {
                return true;
            }
            boolean found = false;
            for (ItemStack filter : filters) {
                if (!filter.isEmpty() && (matchComponents
                    ? ItemStack.isSameItemSameComponents(filter, stack)
                    : ItemStack.isSameItem(filter, stack))) {
                    found = true;
                    break;
                }
            }
            return filterMode == PipeFilterMode.WHITELIST ? found : !found;
        }

        /**
         * Same rule as the item overload, but it uses fluidFilterMode and the fluid list. The
         * filter item in slot 1 is shared by both.
         */
        public boolean accepts(FluidStack stack) {
            if (!filterItem.is(BetterPipe.FILTER.get()) || fluidFilterMode == PipeFilterMode.OFF) {
                return true;
            }
            boolean found = false;
            for (FluidStack filter : fluidFilters) {
                if (!filter.isEmpty() && (matchComponents
                    ? FluidStack.isSameFluidSameComponents(filter, stack)
                    : FluidStack.isSameFluid(filter, stack))) {
                    found = true;
                    break;
                }
            }
            return fluidFilterMode == PipeFilterMode.WHITELIST ? found : !found;
        }

        /**
         * Slot 0 is the upgrade and slot 1 the filter item; other slot numbers change nothing. A
         * stack of the wrong item clears the slot instead of being kept, and at most one item is
         * stored whatever the input count.
         */
        private void setSlot(int slot, ItemStack stack) {
            ItemStack one = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
            if (slot == 0) {
                upgrade = one.getItem() instanceof PipeUpgradeItem ? one : ItemStack.EMPTY;
            } else if (slot == 1) {
                filterItem = one.is(BetterPipe.FILTER.get()) ? one : ItemStack.EMPTY;
            }
        }

        private void setFilter(int slot, ItemStack stack) {
            filters.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        }

        private void setFluidFilter(int slot, FluidStack stack) {
            fluidFilters.set(slot, stack.isEmpty() ? FluidStack.EMPTY : stack.copyWithAmount(1));
        }

        /**
         * Enums are written by ordinal, so reordering the PipeFilterMode or PipeDistribution
         * constants changes what saved data means. Empty filter slots are skipped, and each
         * written entry carries its Slot byte so load can put it back in place.
         */
        private void save(CompoundTag tag, HolderLookup.Provider registries) {
            if (!upgrade.isEmpty()) {
                tag.put("Upgrade", upgrade.save(registries));
            }
            if (!filterItem.isEmpty()) {
                tag.put("FilterItem", filterItem.save(registries));
            }
            tag.putByte("FilterMode", (byte) filterMode.ordinal());
            tag.putByte("FluidFilterMode", (byte) fluidFilterMode.ordinal());
            tag.putByte("Distribution", (byte) distribution.ordinal());
            tag.putBoolean("MatchComponents", matchComponents);
            tag.putBoolean("TierUpgradeGiven", tierUpgradeGiven);
            ListTag list = new ListTag();
            for (int i = 0; i < filters.size(); i++) {
                if (!filters.get(i).isEmpty()) {
                    CompoundTag entry = new CompoundTag();
                    entry.putByte("Slot", (byte) i);
                    entry.put("Stack", filters.get(i).save(registries));
                    list.add(entry);
                }
            }
            tag.put("Filters", list);
            ListTag fluidList = new ListTag();
            for (int i = 0; i < fluidFilters.size(); i++) {
                if (!fluidFilters.get(i).isEmpty()) {
                    CompoundTag entry = new CompoundTag();
                    entry.putByte("Slot", (byte) i);
                    entry.put("Fluid", fluidFilters.get(i).save(registries));
                    fluidList.add(entry);
                }
            }
            tag.put("FluidFilters", fluidList);
        }

        private void load(CompoundTag tag, HolderLookup.Provider registries) {
            // A missing key gives an empty compound, which parses to EMPTY. The type check then
            // drops any item that is not an upgrade.
            upgrade = ItemStack.parseOptional(registries, tag.getCompound("Upgrade"));
            if (!(upgrade.getItem() instanceof PipeUpgradeItem)) {
                upgrade = ItemStack.EMPTY;
            }
            filterItem = ItemStack.parseOptional(registries, tag.getCompound("FilterItem"));
            if (!filterItem.is(BetterPipe.FILTER.get())) {
                filterItem = ItemStack.EMPTY;
            }
            // An ordinal outside the enum falls back to OFF, or ROUND_ROBIN for distribution,
            // instead of throwing.
            int mode = tag.getByte("FilterMode");
            filterMode = mode >= 0 && mode < PipeFilterMode.values().length
                ? PipeFilterMode.values()[mode]
                : PipeFilterMode.OFF;
            int fluidMode = tag.getByte("FluidFilterMode");
            fluidFilterMode = fluidMode >= 0 && fluidMode < PipeFilterMode.values().length
                ? PipeFilterMode.values()[fluidMode]
                : PipeFilterMode.OFF;
            int distributionMode = tag.getByte("Distribution");
            distribution = distributionMode >= 0 && distributionMode < PipeDistribution.values().length
                ? PipeDistribution.values()[distributionMode]
                : PipeDistribution.ROUND_ROBIN;
            matchComponents = !tag.contains("MatchComponents") || tag.getBoolean("MatchComponents");
            tierUpgradeGiven = tag.getBoolean("TierUpgradeGiven");
            // Clearing first means slots missing from the list end up empty instead of keeping
            // earlier values.
            filters.replaceAll(ignored -> ItemStack.EMPTY);
            ListTag list = tag.getList("Filters", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Masking reads the byte as 0 to 255, so a negative byte cannot index. Slots 9 and
                // above are skipped.
                int slot = entry.getByte("Slot") & 0xff;
                if (slot < filters.size()) {
                    filters.set(slot, ItemStack.parseOptional(registries, entry.getCompound("Stack")));
                }
            }
            fluidFilters.replaceAll(ignored -> FluidStack.EMPTY);
            ListTag fluidList = tag.getList("FluidFilters", Tag.TAG_COMPOUND);
            for (int i = 0; i < fluidList.size(); i++) {
                CompoundTag entry = fluidList.getCompound(i);
                int slot = entry.getByte("Slot") & 0xff;
                if (slot < fluidFilters.size()) {
                    fluidFilters.set(slot, FluidStack.parseOptional(registries, entry.getCompound("Fluid")));
                }
            }
        }
    }

    /**
     * Filled on demand by settings(side), and filled for all six faces by loadAdditional.
     */
    private final EnumMap<Direction, FaceSettings> settings = new EnumMap<>(Direction.class);
    /**
     * Holds only non-empty stacks, because setBuffer removes the key instead of storing EMPTY.
     */
    private final EnumMap<Direction, ItemStack> buffers = new EnumMap<>(Direction.class);
    /**
     * Null means undyed.
     */
    private DyeColor dyeColor;

    public ExtractorEntity(BlockPos pos, BlockState state) {
        super(BetterPipe.EXTRACTOR_ENTITY.get(), pos, state);
    }

    /**
     * Creates and stores a default face on first access, so callers never get null.
     */
    public FaceSettings settings(Direction side) {
        return settings.computeIfAbsent(side, ignored -> new FaceSettings());
    }

    public DyeColor dyeColor() {
        return dyeColor;
    }

    /**
     * Undyed pipes use the fixed color 0x808080.
     */
    public int tintColor() {
        return dyeColor == null ? 0x808080 : dyeColor.getTextureDiffuseColor();
    }

    /**
     * A call with the current color returns early, with no save mark and no client update.
     */
    public void setDyeColor(DyeColor color) {
        if (color == dyeColor) {
            return;
        }
        dyeColor = color;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public ItemStack buffer(Direction side) {
        return buffers.getOrDefault(side, ItemStack.EMPTY);
    }

    /**
     * The port is refreshed only on the server, only when a buffer that was empty now gets items,
     * and only on a face that does not extract. For example, filling WEST while WEST is not an
     * extraction face makes PipeNetworks re-check that port; topping up a non-empty buffer does
     * not.
     */
    public void setBuffer(Direction side, ItemStack stack) {
        boolean wasEmpty = buffer(side).isEmpty();
        if (stack.isEmpty()) {
            buffers.remove(side);
        } else {
            buffers.put(side, stack);
        }
        setChanged();
        if (wasEmpty && !stack.isEmpty()
            && !PipeBlock.extracts(getBlockState(), side)
            && level instanceof ServerLevel server) {
            PipeNetworks.refreshPort(server, this, side);
        }
    }

    /**
     * Returns the first non-empty buffer in Direction.values() order: DOWN, UP, NORTH, SOUTH,
     * WEST, EAST.
     */
    public ItemStack buffer() {
        for (Direction side : Direction.values()) {
            if (!buffer(side).isEmpty()) {
                return buffer(side);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Drops every buffer and each face's upgrade and filter item at the block center, then clears
     * them so a repeated call drops nothing more. Filter list entries are not dropped.
     */
    public void dropContents(Level level, BlockPos pos) {
        if (level.isClientSide) {
            return;
        }
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        for (Direction side : Direction.values()) {
            ItemStack buffered = buffer(side);
            if (!buffered.isEmpty()) {
                Containers.dropItemStack(level, x, y, z, buffered);
                buffers.remove(side);
            }
            // settings(side) creates missing faces here, so all six exist afterwards.
            FaceSettings face = settings(side);
            if (!face.upgrade.isEmpty()) {
                Containers.dropItemStack(level, x, y, z, face.upgrade);
                face.upgrade = ItemStack.EMPTY;
            }
            if (!face.filterItem.isEmpty()) {
                Containers.dropItemStack(level, x, y, z, face.filterItem);
                face.filterItem = ItemStack.EMPTY;
            }
        }
        setChanged();
    }

    /**
     * An empty stack clears the buffers of all faces. Otherwise the stack goes to the first
     * extracting face, or to WEST when none extracts, through setBuffer(side, stack).
     */
    public void setBuffer(ItemStack stack) {
        if (stack.isEmpty()) {
            buffers.clear();
            setChanged();
            return;
        }
        Direction side = Direction.WEST;
        for (Direction direction : Direction.values()) {
            if (PipeBlock.extracts(getBlockState(), direction)) {
                side = direction;
                break;
            }
        }
        setBuffer(side, stack);
    }

    /**
     * A network refresh happens only for slot 0 and only when the effective tier changes. For
     * example, swapping one IMPROVED upgrade for another IMPROVED one triggers no refresh.
     */
    public void setPortSlot(Direction side, int slot, ItemStack stack) {
        PipeTier before = settings(side).tier();
        settings(side).setSlot(slot, stack);
        markSettingsChanged();
        if (slot == 0 && before != settings(side).tier() && level instanceof ServerLevel server) {
            PipeNetworks.refreshPort(server, this, side);
        }
    }

    public void setFilterStack(Direction side, int slot, ItemStack stack) {
        settings(side).setFilter(slot, stack);
        markSettingsChanged();
    }

    public void setFluidFilterStack(Direction side, int slot, FluidStack stack) {
        settings(side).setFluidFilter(slot, stack);
        markSettingsChanged();
    }

    /**
     * The fluids flag picks which of the two separate mode fields changes.
     */
    public void setFilterMode(Direction side, boolean fluids, PipeFilterMode mode) {
        if (fluids) {
            settings(side).fluidFilterMode = mode;
        } else {
            settings(side).filterMode = mode;
        }
        markSettingsChanged();
    }

    public void setDistribution(Direction side, PipeDistribution value) {
        settings(side).distribution = value;
        markSettingsChanged();
    }

    public void setMatchComponents(Direction side, boolean value) {
        settings(side).matchComponents = value;
        markSettingsChanged();
    }

    /**
     * Marks the entity changed and, on the server only, sends a block update so clients receive
     * getUpdateTag and redraw with the new settings.
     */
    private void markSettingsChanged() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * On the server this re-registers the entity with PipeNetworks; on the client it does nothing.
     */
    public void refreshScheduling() {
        if (level instanceof ServerLevel server) {
            PipeNetworks.refresh(server, this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server normalizes connections and migrates upgrades, and the extracts checks
        // run after normalization. refreshScheduling also does nothing off the server.
        if (level instanceof ServerLevel server) {
            PipeBlock.normalizeConnectionsOnLoad(server, worldPosition);
            for (Direction side : Direction.values()) {
                if (PipeBlock.extracts(getBlockState(), side)) {
                    migrateLegacyUpgrade(side);
                }
            }
        }
        refreshScheduling();
    }

    /**
     * Runs once for each PipeBlock face: a face that has no upgrade yet gets the upgrade matching
     * the block's own tier. Repeat calls return early, so an upgrade taken out is not given again.
     * A BASIC block gets no upgrade but is still marked changed.
     */
    public void migrateLegacyUpgrade(Direction side) {
        if (!(getBlockState().getBlock() instanceof PipeBlock pipe) || settings(side).tierUpgradeGiven) {
            return;
        }
        // The flag is set before the tier check, so a face that already holds an upgrade is also
        // marked done and never gets one later.
        settings(side).tierUpgradeGiven = true;
        if (settings(side).tier() != PipeTier.BASIC) {
            return;
        }
        // Only IMPROVED and ADVANCED blocks map to an upgrade item; any other tier leaves slot 0
        // empty.
        if (pipe.tier() == PipeTier.IMPROVED) {
            settings(side).setSlot(0, new ItemStack(BetterPipe.IMPROVED_UPGRADE.get()));
        } else if (pipe.tier() == PipeTier.ADVANCED) {
            settings(side).setSlot(0, new ItemStack(BetterPipe.ADVANCED_UPGRADE.get()));
        }
        markSettingsChanged();
    }

    @Override
    public void setRemoved() {
        // Takes the entity out of its pipe network before the base removal runs.
        if (level instanceof ServerLevel server) {
            PipeNetworks.removeIfPresent(server, this);
        }
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.rn_better_pipe.item_filter");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu opens on the first extracting face in Direction order, or on WEST when none
        // extracts.
        Direction side = Direction.WEST;
        for (Direction direction : Direction.values()) {
            if (PipeBlock.extracts(getBlockState(), direction)) {
                side = direction;
                break;
            }
        }
        return new ItemFilterMenu(id, inventory, worldPosition, side, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (dyeColor != null) {
            tag.putString("DyeColor", dyeColor.getSerializedName());
        }
        // Buffers are written only for non-empty faces, while settings are written for all six
        // faces, and settings(side) creates defaults where needed. Side is stored as the Direction
        // ordinal.
        ListTag bufferList = new ListTag();
        for (Direction side : Direction.values()) {
            if (!buffer(side).isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Side", (byte) side.ordinal());
                entry.put("Stack", buffer(side).save(registries));
                bufferList.add(entry);
            }
        }
        tag.put("PortBuffers", bufferList);
        ListTag ports = new ListTag();
        for (Direction side : Direction.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putByte("Side", (byte) side.ordinal());
            settings(side).save(entry, registries);
            ports.add(entry);
        }
        tag.put("Ports", ports);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An unknown color name maps to null, so the pipe loads as undyed.
        dyeColor = tag.contains("DyeColor")
            ? DyeColor.byName(tag.getString("DyeColor"), null)
            : null;
        buffers.clear();
        ListTag bufferList = tag.getList("PortBuffers", Tag.TAG_COMPOUND);
        for (int i = 0; i < bufferList.size(); i++) {
            CompoundTag entry = bufferList.getCompound(i);
            int side = entry.getByte("Side") & 0xff;
            if (side < Direction.values().length) {
                buffers.put(Direction.values()[side],
                    ItemStack.parseOptional(registries, entry.getCompound("Stack")));
            }
        }
        // Older saves kept a single Buffer tag. It goes to the first extracting face, or WEST, and
        // only when no PortBuffers entry was read.
        if (buffers.isEmpty() && tag.contains("Buffer")) {
            Direction side = Direction.WEST;
            for (Direction direction : Direction.values()) {
                if (PipeBlock.extracts(getBlockState(), direction)) {
                    side = direction;
                    break;
                }
            }
            ItemStack legacyBuffer = ItemStack.parseOptional(registries, tag.getCompound("Buffer"));
            if (!legacyBuffer.isEmpty()) {
                buffers.put(side, legacyBuffer);
            }
        }
        // Resets all six faces so any face missing from the tag returns to defaults, and the get
        // calls below never see null.
        for (Direction side : Direction.values()) {
            settings.put(side, new FaceSettings());
        }
        if (tag.contains("Ports")) {
            ListTag ports = tag.getList("Ports", Tag.TAG_COMPOUND);
            for (int i = 0; i < ports.size(); i++) {
                CompoundTag entry = ports.getCompound(i);
                int ordinal = entry.getByte("Side") & 0xff;
                if (ordinal < Direction.values().length) {
                    settings.get(Direction.values()[ordinal]).load(entry, registries);
                }
            }
        } else if (tag.contains("Filters") || tag.contains("FilterMode") || tag.contains("Distribution")) {
            PipeTier oldTier = getBlockState().getBlock() instanceof PipeBlock pipe
                ? pipe.tier()
                : PipeTier.BASIC;
            for (Direction side : Direction.values()) {
                if (!PipeBlock.extracts(getBlockState(), side)) {
                    continue;
                }
                FaceSettings face = settings(side);
                CompoundTag legacy = tag.copy();
                face.load(legacy, registries);
                if (oldTier == PipeTier.IMPROVED) {
                    face.upgrade = new ItemStack(BetterPipe.IMPROVED_UPGRADE.get());
                } else if (oldTier == PipeTier.ADVANCED) {
                    face.upgrade = new ItemStack(BetterPipe.ADVANCED_UPGRADE.get());
                }
                if (!legacy.contains("FilterItem")) {
                    face.filterItem = new ItemStack(BetterPipe.FILTER.get());
                }
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data without position metadata, so clients get the color, buffers
        // and face settings on chunk load and after block updates.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
