// Stand-in for Minecraft's Font: text is recorded, not drawn, so a font holds nothing.
package net.minecraft.client.gui;

public final class Font {}
