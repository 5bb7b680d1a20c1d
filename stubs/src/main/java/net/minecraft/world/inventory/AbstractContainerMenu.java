// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, carried stack, ordinary clicks and sync to the client menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** The client's copy of this menu, kept in step by broadcastChanges. */
    private AbstractContainerMenu remote;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }
    public void setRemote(AbstractContainerMenu remote) { this.remote = remote; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }

    /** Copies every slot stack and data slot value to the client menu. */
    public void broadcastChanges() {
        // The client menu's slots and data slots are written directly here, where Minecraft sends
        // packets to the player instead.
        if (remote == null) return;
        for (int i = 0; i < slots.size(); i++) remote.slots.get(i).set(slots.get(i).getItem().copy());
        for (int i = 0; i < dataSlots.size(); i++) remote.dataSlots.get(i).set(dataSlots.get(i).get());
    }

    /** Returns the carried stack to the player's inventory. */
    public void removed(Player player) {
        // Only an empty inventory slot takes the carried stack here; Minecraft's inventory also
        // merges it into matching stacks before dropping the rest.
        if (!carried.isEmpty() && !player.getInventory().add(carried)) player.level().addDrop(carried);
        carried = ItemStack.EMPTY;
    }

    /** PICKUP takes, places, merges or swaps with the carried stack (button 1: half or one); QUICK_MOVE asks quickMoveStack. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // A click outside the slots does nothing here, whereas Minecraft drops the carried stack
        // for a click outside the window.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            // quickMoveStack runs once here; Minecraft repeats it while it returns a stack of the
            // item still in the slot.
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (held.isEmpty() || !slot.mayPickup(player)) return;
            carried = held.split(button == 0 ? held.getCount() : (held.getCount() + 1) / 2);
            slot.set(held.isEmpty() ? ItemStack.EMPTY : held);
        } else if (slot.mayPlace(carried)) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
                int room = slot.getMaxStackSize(carried) - held.getCount();
                int moved = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (moved <= 0) return;
                slot.setByPlayer(carried.copyWithCount(held.getCount() + moved));
                carried.shrink(moved);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.setByPlayer(carried);
                carried = held;
            }
        }
    }

    /** Merges into matching stacks first, then fills empty slots that accept the stack. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack present = slot.getItem();
                boolean fits = pass == 0 ? !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)
                        : present.isEmpty() && slot.mayPlace(stack);
                if (!fits) continue;
                int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - present.getCount());
                if (count <= 0) continue;
                slot.set(stack.copyWithCount(present.getCount() + count));
                stack.shrink(count);
                moved = true;
            }
        }
        return moved;
    }
}
