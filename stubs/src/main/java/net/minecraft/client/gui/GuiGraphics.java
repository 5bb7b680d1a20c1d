// Stand-in for Minecraft's GuiGraphics: records the text and items drawn, one line each, instead of rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(text.getString());
        return x + text.getString().length() * 6;
    }

    public void renderItem(ItemStack stack, int x, int y) { drawn.add("item " + stack + " at " + x + "," + y); }
}
