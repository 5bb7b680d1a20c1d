// Stand-in for Minecraft's BlockPlaceContext: where a used block item puts its block (the clicked air, else beside the face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getItemInHand(), context.getClickedPos(), context.getClickedFace(), context.getClickLocation());
        placePos = context.getLevel().getBlockState(context.getClickedPos()).isAir()
                ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return placePos; }
}
