// Stand-in for Minecraft's Containers: dropping stacks into the world.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) { level.addDrop(stack.copy()); }

    private Containers() {}
}
