// Stand-in for Minecraft's Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import java.util.List;

/**
 * Has no flowing water or lava, unlike Minecraft.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid WATER = new Fluid("minecraft:water");
    public static final Fluid LAVA = new Fluid("minecraft:lava");

    public static Fluid byId(String id) { return List.of(WATER, LAVA).stream().filter(f -> f.id().equals(id)).findFirst().orElse(EMPTY); }

    private Fluids() {}
}
