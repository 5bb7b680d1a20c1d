// Stand-in for Minecraft's ChestBlockEntity: 27 slots, handed out as an item handler.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts itself as the item handler, where NeoForge reaches Minecraft's chest through a separate
 * wrapper.
 */
public class ChestBlockEntity extends BlockEntity implements IItemHandler {
    public static final BlockEntityType<ChestBlockEntity> TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.parse("chest"), BlockEntityType.Builder.of(ChestBlockEntity::new, Blocks.CHEST).build(null));
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    @Override public int getSlots() { return items.size(); }
    @Override public ItemStack getStackInSlot(int slot) { return items.get(slot); }

    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack present = items.get(slot);
        if (stack.isEmpty() || !present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
        int room = stack.getMaxStackSize() - present.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return stack;
        if (!simulate) items.set(slot, stack.copyWithCount(present.getCount() + moved));
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = items.get(slot);
        if (present.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        return simulate ? present.copyWithCount(Math.min(amount, present.getCount())) : present.split(amount);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = (CompoundTag) items.get(i).save(registries);
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        // Slots absent from the tag keep their old stacks and the Slot byte goes unchecked;
        // Minecraft's chest clears all 27 slots first and skips slots out of range.
        for (int i = 0; i < list.size(); i++) items.set(list.getCompound(i).getByte("Slot"), ItemStack.parseOptional(registries, list.getCompound(i)));
    }
}
