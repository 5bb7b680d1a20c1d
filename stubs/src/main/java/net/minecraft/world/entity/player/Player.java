// Stand-in for Minecraft's Player: position, game mode, sneaking, held item, open menu and shown messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player {
    private final Level level;
    private final Inventory inventory = new Inventory(this);
    public AbstractContainerMenu containerMenu;
    /** Messages shown to this player, resolved to text. */
    public final List<String> messages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private boolean shiftKeyDown;
    private boolean removed;
    private double x, y, z;

    public Player(Level level) { this.level = level; }

    public Level level() { return level; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }
    public void setItemInHand(ItemStack stack) { inventory.items.set(inventory.selected, stack); }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean mayBuild() { return gameMode != GameType.ADVENTURE; }
    public void setGameMode(GameType mode) { gameMode = mode; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * Nothing in this stub sets removed, so isRemoved always gives false, unlike Minecraft, where
     * it turns true once the player entity is removed.
     */
    public boolean isRemoved() { return removed; }
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message.getString()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
