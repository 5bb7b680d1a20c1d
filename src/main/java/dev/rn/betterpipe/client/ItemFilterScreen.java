/*
 * Client screen for the filter menu, drawn entirely with flat fills: two slots with faint ghost
 * icons, a 3x3 sample grid and the player inventory. Four buttons send ids 0 to 3 to the server
 * through handleInventoryButtonClick, and their labels are rebuilt from menu values every frame so
 * that they follow synced state. The public methods expose the sample grid's cell rectangles and
 * accept dropped items or fluids by cell index. Each accepted drop updates the menu's ghost
 * display locally and sends a FilterSamplePayload.
 */
package dev.rn.betterpipe.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.rn.betterpipe.BetterPipe;
import dev.rn.betterpipe.FilterSamplePayload;
import dev.rn.betterpipe.ItemFilterMenu;
import dev.rn.betterpipe.PipeDistribution;
import dev.rn.betterpipe.PipeFilterMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

public final class ItemFilterScreen extends AbstractContainerScreen<ItemFilterMenu> {
    private Button modeButton;
    private Button componentsButton;
    private Button distributionButton;
    private Button sampleTypeButton;

    public ItemFilterScreen(ItemFilterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size is 220x256; every widget, slot and fill offset below is relative to
        // leftPos/topPos, which super.init() centres using these values.
        this.imageWidth = 220;
        this.imageHeight = 256;
    }

    @Override
    protected void init() {
        super.init();
        // The server-side menu receives only the id (0 mode, 1 components, 2 distribution, 3
        // sample type) through clickMenuButton, so the ids must stay in step with ItemFilterMenu.
        this.modeButton = addRenderableWidget(Button.builder(modeLabel(), button ->
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0))
                .bounds(this.leftPos + 8, this.topPos + 99, 204, 18)
                .build());
        this.componentsButton = addRenderableWidget(Button.builder(componentsLabel(), button ->
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1))
                .bounds(this.leftPos + 8, this.topPos + 119, 204, 18)
                .build());
        this.distributionButton = addRenderableWidget(Button.builder(distributionLabel(), button ->
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2))
                .bounds(this.leftPos + 8, this.topPos + 139, 204, 18)
                .build());
        // The sample-type toggle sits above the 3x3 grid and spans x 145 to 205, the same span as
        // the grid's dark backdrop.
        this.sampleTypeButton = addRenderableWidget(Button.builder(sampleTypeLabel(), button ->
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3))
                .bounds(this.leftPos + 145, this.topPos + 14, 60, 18)
                .build());
    }

    private Component modeLabel() {
        // The synced value is clamped into the enum's ordinal range, so an out-of-range value
        // shows the first or last mode instead of throwing; with three modes, for example, 7
        // becomes index 2.
        var mode = PipeFilterMode.values()[Math.max(0, Math.min(this.menu.filterModeValue(), PipeFilterMode.values().length - 1))];
        return Component.translatable("screen.rn_better_pipe.filter_mode", Component.translatable("screen.rn_better_pipe.mode." + mode.name().toLowerCase()));
    }

    private Component componentsLabel() {
        // Picks one of four keys: exact or non-exact component matching, each split by whether the
        // grid holds fluid or item samples.
        return Component.translatable("screen.rn_better_pipe.components", Component.translatable(this.menu.matchesComponents() ? this.menu.showingFluidSamples() ? "screen.rn_better_pipe.components_fluid_exact" : "screen.rn_better_pipe.components_exact" : this.menu.showingFluidSamples() ? "screen.rn_better_pipe.components_fluid" : "screen.rn_better_pipe.components_item"));
    }

    private Component distributionLabel() {
        int ordinal = Math.max(0, Math.min(this.menu.distributionValue(), PipeDistribution.values().length - 1));
        return Component.translatable("screen.rn_better_pipe.distribution", Component.translatable("screen.rn_better_pipe.distribution." + PipeDistribution.values()[ordinal].name().toLowerCase()));
    }

    private Component sampleTypeLabel() {
        return Component.translatable(this.menu.showingFluidSamples() ? "screen.rn_better_pipe.samples_fluids" : "screen.rn_better_pipe.samples_items");
    }

    /**
     * Maps a sample index to its 16x16 screen rectangle, row-major in three columns; index 4 gives
     * column 1, row 1, so x = leftPos+168 and y = topPos+55, the same cell renderBg draws.
     */
    public Rect2i ghostSampleArea(int index) {
        int column = index % 3;
        int row = index / 3;
        return new Rect2i(this.leftPos + 150 + column * 18, this.topPos + 37 + row * 18, 16, 16);
    }

    public boolean showingFluidSamples() {
        return this.menu.showingFluidSamples();
    }

    public void acceptJeiItem(int index, ItemStack stack) {
        // In fluid mode an item is accepted only for the fluid it contains, which is forwarded to
        // acceptJeiFluid; an item holding no fluid is ignored.
        if (this.menu.showingFluidSamples()) {
            var fluid = FluidUtil.getFluidContained(stack).orElse(FluidStack.EMPTY);
            if (!fluid.isEmpty()) acceptJeiFluid(index, fluid);
            return;
        }
        // The sample is a count-1 copy, so the passed stack is not modified.
        ItemStack sample = stack.copyWithCount(1);
        // The ghost display is set locally for immediate feedback, and the payload carries pipe
        // position, side and index so the server can store the same sample.
        this.menu.setGhostDisplay(index, sample);
        FilterSamplePayload.send(FilterSamplePayload.forItem(this.menu.pipePos(), this.menu.side(), index, sample));
    }

    public void acceptJeiFluid(int index, FluidStack fluid) {
        // Ignored in item mode or for an empty fluid.
        if (!this.menu.showingFluidSamples() || fluid.isEmpty()) return;
        var sample = fluid.copyWithAmount(1);
        // The payload carries an amount-1 copy of the fluid, while the grid shows the fluid's
        // filled bucket as its icon.
        var icon = FluidUtil.getFilledBucket(fluid);
        this.menu.setGhostDisplay(index, icon);
        FilterSamplePayload.send(FilterSamplePayload.forFluid(this.menu.pipePos(), this.menu.side(), index, sample));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Outer dark border first, then a lighter inner panel inset by 4 pixels.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF302923);
        graphics.fill(this.leftPos + 4, this.topPos + 4, this.leftPos + this.imageWidth - 4, this.topPos + this.imageHeight - 4, 0xFF8B7964);

        drawSlot(graphics, this.leftPos + 54, this.topPos + 35);
        drawSlot(graphics, this.leftPos + 94, this.topPos + 35);
        // Translucent icons hint at what belongs in each slot; they are drawn in the background,
        // under the real slot contents that super.render draws later.
        drawGhostItem(graphics, new ItemStack(BetterPipe.IMPROVED_UPGRADE.get()), this.leftPos + 54, this.topPos + 35);
        drawGhostItem(graphics, new ItemStack(BetterPipe.FILTER.get()), this.leftPos + 94, this.topPos + 35);

        graphics.fill(this.leftPos + 145, this.topPos + 32, this.leftPos + 205, this.topPos + 92, 0xFF40382F);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int x = this.leftPos + 150 + column * 18;
                int y = this.topPos + 37 + row * 18;
                // Each cell is an 18x18 dark frame around a 16x16 face, at the positions
                // ghostSampleArea returns.
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF171411);
                graphics.fill(x, y, x + 16, y + 16, 0xFF81725F);
            }
        }

        graphics.fill(this.leftPos + 4, this.topPos + 163, this.leftPos + this.imageWidth - 4, this.topPos + 166, 0xFF4C4035);
        graphics.fill(this.leftPos + 22, this.topPos + 176, this.leftPos + 198, this.topPos + 254, 0xFF40382F);
        for (int row = 0; row < 3; row++) {
            // Main inventory: three rows of nine, 18 pixels apart, starting at y 180; the hotbar
            // row follows at y 234.
            for (int column = 0; column < 9; column++) drawSlot(graphics, this.leftPos + 29 + column * 18, this.topPos + 180 + row * 18);
        }
        for (int column = 0; column < 9; column++) drawSlot(graphics, this.leftPos + 29 + column * 18, this.topPos + 234);
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        // Slot well: a dark 1-pixel frame, a mid fill, and a light top and left edge.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF302923);
        graphics.fill(x, y, x + 16, y + 16, 0xFF66594B);
        graphics.fill(x, y, x + 16, y + 1, 0xFF8B7964);
        graphics.fill(x, y, x + 1, y + 16, 0xFF8B7964);
    }

    private void drawGhostItem(GuiGraphics graphics, ItemStack stack, int x, int y) {
        // Alpha 0.28 makes the icon faint; the finally block restores full opacity, so an
        // exception in renderItem does not leave later drawing translucent.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.28F);
        try {
            graphics.renderItem(stack, x, y);
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates are relative to the panel's top-left because renderLabels runs with the pose
        // translated to leftPos/topPos.
        graphics.drawString(this.font, this.title, 8, 6, 0xFFF0E8D9, false);
        graphics.drawString(this.font, Component.translatable("container.inventory"), 29, 168, 0xFFF0E8D9, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Labels are refreshed every frame because menu values can change through server sync
        // after a click; the null checks cover rendering before init has created the buttons.
        if (this.modeButton != null) this.modeButton.setMessage(modeLabel());
        if (this.componentsButton != null) this.componentsButton.setMessage(componentsLabel());
        if (this.distributionButton != null) this.distributionButton.setMessage(distributionLabel());
        if (this.sampleTypeButton != null) this.sampleTypeButton.setMessage(sampleTypeLabel());
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
