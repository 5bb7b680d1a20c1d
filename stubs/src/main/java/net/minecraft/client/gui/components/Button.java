// Stand-in for Minecraft's Button: a labelled rectangle that runs its action when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public class Button {
    private final OnPress onPress;
    private final Rect2i bounds;
    private Component message;

    private Button(Component message, OnPress onPress, Rect2i bounds) {
        this.message = message;
        this.onPress = onPress;
        this.bounds = bounds;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void setMessage(Component message) { this.message = message; }
    public boolean isMouseOver(double x, double y) { return bounds.contains((int) x, (int) y); }
    public void onPress() { onPress.onPress(this); }
    /**
     * Only the label is recorded, at the button's top-left corner; the real button draws its
     * sprite and centres the text.
     */
    public void render(GuiGraphics graphics, Font font) { graphics.drawString(font, message, bounds.getX(), bounds.getY(), 0xFFFFFFFF, true); }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Rect2i bounds = new Rect2i(0, 0, 150, 20);

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            bounds = new Rect2i(x, y, width, height);
            return this;
        }

        public Button build() { return new Button(message, onPress, bounds); }
    }
}
