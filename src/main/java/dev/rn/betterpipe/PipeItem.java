/*
 * Places a pipe block and copies a base color stored on the stack onto the placed extractor.
 * Builds the hover text from the tier's item batch and nominal interval, then either the stored
 * color or the default-color line, then the wrench hint.
 */
package dev.rn.betterpipe;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;

public final class PipeItem extends BlockItem {
    public PipeItem(PipeBlock block, Properties properties) { super(block, properties); }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Read before super.place, because placing may shrink the held stack.
        var selectedColor = context.getItemInHand().get(DataComponents.BASE_COLOR);
        InteractionResult result = super.place(context);
        // Only a placement that consumed the action and left an ExtractorEntity at the placement
        // position gets the color; a stack without a color never calls setDyeColor.
        if (result.consumesAction()
            && selectedColor != null
            && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof ExtractorEntity extractor) {
            extractor.setDyeColor(selectedColor);
        }
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The cast holds because the constructor only accepts a PipeBlock.
        PipeTier tier = ((PipeBlock) getBlock()).tier();
        // Shows the tier's own interval, before PipeTier.interval applies the configured minimum.
        tooltip.add(Component.translatable(
                "tooltip.rn_better_pipe.speed",
                tier.batch(),
                tier.nominalInterval()));
        if (stack.has(DataComponents.BASE_COLOR)) {
            tooltip.add(Component.translatable(
                    "tooltip.rn_better_pipe.color",
                    Component.translatable("color.minecraft." + stack.get(DataComponents.BASE_COLOR).getSerializedName())));
        } else {
            tooltip.add(Component.translatable("tooltip.rn_better_pipe.default_color"));
        }
        tooltip.add(Component.translatable("message.rn_better_pipe.wrench_hint"));
    }
}
