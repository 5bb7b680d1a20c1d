// Stand-in for Minecraft's DyeColor: the sixteen dye colours (the stand-in picks its own RGB values).
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE("white", 0xFFFFFF), ORANGE("orange", 0xFF8000), MAGENTA("magenta", 0xFF00FF), LIGHT_BLUE("light_blue", 0x80C0FF),
    YELLOW("yellow", 0xFFFF00), LIME("lime", 0x80FF00), PINK("pink", 0xFF80C0), GRAY("gray", 0x404040),
    LIGHT_GRAY("light_gray", 0xA0A0A0), CYAN("cyan", 0x00A0A0), PURPLE("purple", 0x8000C0), BLUE("blue", 0x0000FF),
    BROWN("brown", 0x805020), GREEN("green", 0x008000), RED("red", 0xFF0000), BLACK("black", 0x101010);

    private final String name;
    private final int rgb;

    DyeColor(String name, int rgb) { this.name = name; this.rgb = rgb; }

    @Override public String getSerializedName() { return name; }
    /** Opaque ARGB. */
    public int getTextureDiffuseColor() { return 0xFF000000 | rgb; }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor color : values()) if (color.name.equals(name)) return color;
        return fallback;
    }
}
