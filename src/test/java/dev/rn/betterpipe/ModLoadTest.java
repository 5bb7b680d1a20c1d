/*
 * Boots the mod in a fresh Harness and checks, from the global registries and the client
 * singleton, what loading leaves registered: block and item counts in the mod's namespace, the
 * extractor entity's valid blocks, the filter menu and creative tab ids, a config default, the
 * server-bound filter payload, client screen and item colour handlers, and a working command. The
 * harness closes through try-with-resources once the checks end.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class ModLoadTest {
    /**
     * Filters by namespace, so vanilla entries in the same registry leave the expected totals
     * unchanged.
     */
    private static long count(java.util.Map<ResourceLocation, ?> entries) {
        return entries.keySet().stream().filter(id -> id.getNamespace().equals(BetterPipe.ID)).count();
    }

    @Test
    void loadingRegistersContentHandlersAndConfig() {
        try (var host = new Harness()) {
            assertEquals(4, count(BuiltInRegistries.BLOCK.entries()));
            assertEquals(8, count(BuiltInRegistries.ITEM.entries()));
            var type = BetterPipe.EXTRACTOR_ENTITY.get();
            for (var block : java.util.List.of(BetterPipe.PIPE, BetterPipe.IMPROVED_PIPE, BetterPipe.ADVANCED_PIPE, BetterPipe.LEGACY_EXTRACTOR)) {
                assertTrue(type.isValid(block.get().defaultBlockState()));
                assertTrue(block.get().asItem() instanceof PipeItem);
            }
            assertEquals(BetterPipe.FILTER_MENU.get(), BuiltInRegistries.MENU.get(ResourceLocation.fromNamespaceAndPath(BetterPipe.ID, "item_filter")));
            assertEquals(BetterPipe.TAB.get(), BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(BetterPipe.ID, "main")));
            assertEquals(256, PipeConfig.WORK_PER_TICK.get());
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(FilterSamplePayload.TYPE));
            assertTrue(Minecraft.getInstance().screens.containsKey(BetterPipe.FILTER_MENU.get()));
            assertTrue(Minecraft.getInstance().itemColors.containsKey(BetterPipe.PIPE.get().asItem()));
            // PipeNetworks answers its command, so it is on the game bus.
            var source = host.server.createCommandSourceStack(2);
            assertEquals(1, host.server.getCommands().performCommand(source, "nerdpipes stats"));
        }
    }
}
