// Stand-in for Minecraft's Tag: an in-memory NBT value.
package net.minecraft.nbt;

public interface Tag {
    int TAG_COMPOUND = 10;

    Tag copy();
}
