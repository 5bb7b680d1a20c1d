// Stand-in for Mojang's RenderSystem: there is no renderer, so shader colour changes draw nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static void setShaderColor(float red, float green, float blue, float alpha) {}

    private RenderSystem() {}
}
