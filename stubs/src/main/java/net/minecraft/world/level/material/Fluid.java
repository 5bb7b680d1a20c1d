// Stand-in for Minecraft's Fluid: one kind of fluid, named by its id.
package net.minecraft.world.level.material;

public final class Fluid {
    private final String id;

    Fluid(String id) { this.id = id; }

    public String id() { return id; }
    @Override public String toString() { return id; }
}
