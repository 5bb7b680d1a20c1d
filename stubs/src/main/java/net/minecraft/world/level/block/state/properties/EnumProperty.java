// Stand-in for Minecraft's EnumProperty: a block-state property over an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.util.StringRepresentable;

/**
 * Always spans every constant of the enum; Minecraft's can be limited to a subset.
 */
public final class EnumProperty<T extends Enum<T> & StringRepresentable> {
    private final String name;
    private final List<T> values;

    private EnumProperty(String name, Class<T> type) {
        this.name = name;
        this.values = List.of(type.getEnumConstants());
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type) { return new EnumProperty<>(name, type); }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
}
