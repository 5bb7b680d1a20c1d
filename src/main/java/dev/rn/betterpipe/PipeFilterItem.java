/*
 * Opens the filter menu for one extractor side when the item is used on a block holding an
 * ExtractorEntity. The side comes from the hit point via PipeWrench.selectedSide; a side that is
 * not extracting only shows a status message. On the server the menu is built from the position,
 * side and extractor. The same position and side index are written to the opening buffer so the
 * client can build its copy of the menu.
 */
package dev.rn.betterpipe;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

public final class PipeFilterItem extends Item {
    public PipeFilterItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        // Any other block passes, so normal use handling continues.
        if (!(level.getBlockEntity(pos) instanceof ExtractorEntity extractor)) return InteractionResult.PASS;
        Direction side = PipeWrench.selectedSide(pos, context.getClickLocation(), context.getClickedFace());
        if (!PipeBlock.extracts(level.getBlockState(pos), side)) {
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(Component.translatable("message.rn_better_pipe.filter_extractor_only"), true);
            }
            // CONSUME ends the interaction even though no menu opens.
            return InteractionResult.CONSUME;
        }
        if (context.getPlayer() instanceof ServerPlayer player) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, user) -> new ItemFilterMenu(id, inventory, pos, side, extractor),
                    extractor.getDisplayName()),
                data -> data.writeBlockPos(pos).writeByte(side.get3DDataValue()));
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.rn_better_pipe.item_filter"));
    }
}
