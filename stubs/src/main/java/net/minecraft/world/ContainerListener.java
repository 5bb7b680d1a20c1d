// Stand-in for Minecraft's ContainerListener: hears that a container changed.
package net.minecraft.world;

@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}
