/*
 * Registers client-only hooks on the mod event bus: the filter menu type is bound to
 * ItemFilterScreen, and tint handlers colour tint index 0 of the pipe and extractor blocks and
 * items. Blocks take their colour from an ExtractorEntity at their position, and items take it
 * from their BASE_COLOR component; both fall back to grey.
 */
package dev.rn.betterpipe.client;

import dev.rn.betterpipe.BetterPipe;
import dev.rn.betterpipe.ExtractorEntity;

import net.minecraft.core.component.DataComponents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "rn_better_pipe", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FilterClientEvents {
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(BetterPipe.FILTER_MENU.get(), (menu, inventory, title) -> new ItemFilterScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        event.register((state, level, pos, tintIndex) -> {
            // Only tint index 0 is coloured; any other layer returns opaque white, which leaves
            // its texture unchanged.
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }
            // Level and position may be null, in which case the entity lookup is skipped and the
            // grey fallback below is returned.
            if (level != null && pos != null) {
                var blockEntity = level.getBlockEntity(pos);
                if (blockEntity instanceof ExtractorEntity extractor) {
                    return extractor.tintColor();
                }
            }
            return 0x808080;
        }, BetterPipe.PIPE.get(), BetterPipe.IMPROVED_PIPE.get(), BetterPipe.ADVANCED_PIPE.get(), BetterPipe.LEGACY_EXTRACTOR.get());
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }
            // A stack without a BASE_COLOR component gets opaque grey; otherwise the dye colour's
            // texture diffuse value is used.
            var color = stack.get(DataComponents.BASE_COLOR);
            return color == null ? 0xFF808080 : color.getTextureDiffuseColor();
        }, BetterPipe.PIPE.get(), BetterPipe.IMPROVED_PIPE.get(), BetterPipe.ADVANCED_PIPE.get(), BetterPipe.LEGACY_EXTRACTOR.get());
    }
}
