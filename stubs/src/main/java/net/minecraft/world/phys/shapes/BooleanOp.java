// Stand-in for Minecraft's BooleanOp: how two shapes are joined (only union is used).
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    OR
}
