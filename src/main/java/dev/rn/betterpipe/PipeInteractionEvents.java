package dev.rn.betterpipe;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Game-bus handlers for items used on placed pipes. */
public final class PipeInteractionEvents {
    /**
     * A dye of another colour recolours the pipe and ends the click. Any other item, block or
     * colour passes untouched, so the item's own use still runs.
     */
    @SubscribeEvent
    public static void useDye(PlayerInteractEvent.RightClickBlock event) {
        var level = event.getLevel();
        var pos = event.getPos();
        var player = event.getEntity();
        if (!(level.getBlockState(pos).getBlock() instanceof PipeBlock)
                || !(level.getBlockEntity(pos) instanceof ExtractorEntity extractor)
                || !(event.getItemStack().getItem() instanceof DyeItem dye)
                || dye.getDyeColor() == extractor.dyeColor()) return;
        // As with the wrench, a player who may not build here changes nothing.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return;
        // The colour changes only on the server; the client just reports success.
        if (level instanceof ServerLevel) {
            extractor.setDyeColor(dye.getDyeColor());
            if (!player.isCreative()) event.getItemStack().shrink(1);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private PipeInteractionEvents() {}
}
