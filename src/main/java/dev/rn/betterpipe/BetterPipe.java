/*
 * Registers the mod's content through NeoForge deferred registers: three tiered pipe blocks, a
 * fourth basic-tier block under its own id, the block items, a wrench, a filter, two upgrade
 * items, a filter menu, one block entity type and a creative tab. The constructor adds the block
 * items, attaches every register to the mod event bus, registers the server config and hooks up
 * the payload and game-bus handlers. Holders resolve only once registration has run, so each get()
 * call sits inside a supplier.
 */
package dev.rn.betterpipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(BetterPipe.ID)
public final class BetterPipe {
    public static final String ID = "rn_better_pipe";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, ID);

    public static final DeferredBlock<PipeBlock> PIPE =
            BLOCKS.register("item_pipe", () -> new PipeBlock(PipeTier.BASIC));
    public static final DeferredBlock<PipeBlock> IMPROVED_PIPE =
            BLOCKS.register("improved_item_pipe", () -> new PipeBlock(PipeTier.IMPROVED));
    public static final DeferredBlock<PipeBlock> ADVANCED_PIPE =
            BLOCKS.register("advanced_item_pipe", () -> new PipeBlock(PipeTier.ADVANCED));

    /**
     * Uses the BASIC tier like PIPE but has a separate id. It shares the extractor block entity
     * below and is left out of the creative tab.
     */
    public static final DeferredBlock<PipeBlock> LEGACY_EXTRACTOR =
            BLOCKS.register("item_extractor", () -> new PipeBlock(PipeTier.BASIC));

    public static final DeferredItem<PipeWrench> WRENCH =
            ITEMS.register("pipe_wrench", () -> new PipeWrench(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PipeFilterItem> FILTER =
            ITEMS.register("item_filter", () -> new PipeFilterItem(new Item.Properties().stacksTo(16)));

    public static final DeferredItem<PipeUpgradeItem> IMPROVED_UPGRADE = ITEMS.register(
            "improved_pipe_upgrade", () -> new PipeUpgradeItem(PipeTier.IMPROVED, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<PipeUpgradeItem> ADVANCED_UPGRADE = ITEMS.register(
            "advanced_pipe_upgrade", () -> new PipeUpgradeItem(PipeTier.ADVANCED, new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<MenuType<?>, MenuType<ItemFilterMenu>> FILTER_MENU =
            MENUS.register("item_filter", () -> IMenuTypeExtension.create(ItemFilterMenu::new));

    /**
     * One block entity type serves all four blocks. The block get() calls run inside the supplier,
     * so they run only after the blocks exist. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExtractorEntity>> EXTRACTOR_ENTITY =
            ENTITIES.register("item_extractor", () -> BlockEntityType.Builder
                    .of(ExtractorEntity::new, PIPE.get(), IMPROVED_PIPE.get(), ADVANCED_PIPE.get(),
                            LEGACY_EXTRACTOR.get())
                    .build(null));

    /**
     * The icon is also a supplier, so the pipe item is looked up only when the tab first needs it.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + ID))
                    .icon(() -> PIPE.get().asItem().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Of the pipe block items, only the basic pipe is listed here. The higher
                        // tiers appear only as their upgrade items.
                        output.accept(PIPE.get());
                        output.accept(IMPROVED_UPGRADE.get());
                        output.accept(ADVANCED_UPGRADE.get());
                        output.accept(WRENCH.get());
                        output.accept(FILTER.get());
                    })
                    .build());

    public BetterPipe(IEventBus bus, ModContainer container) {
        // Each block item uses the same id as its block. These entries have to be added before
        // ITEMS is attached to the bus below, since a deferred register accepts no new entries
        // once its registry event has fired.
        ITEMS.register("item_pipe", () -> new PipeItem(PIPE.get(), new Item.Properties()));
        ITEMS.register("improved_item_pipe", () -> new PipeItem(IMPROVED_PIPE.get(), new Item.Properties()));
        ITEMS.register("advanced_item_pipe", () -> new PipeItem(ADVANCED_PIPE.get(), new Item.Properties()));
        ITEMS.register("item_extractor", () -> new PipeItem(LEGACY_EXTRACTOR.get(), new Item.Properties()));

        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
        MENUS.register(bus);

        // A SERVER-type config is loaded per world save rather than once per game install.
        container.registerConfig(ModConfig.Type.SERVER, PipeConfig.SPEC);

        // Added on the mod bus, so the parameter type of FilterSamplePayload.register decides
        // which mod-bus event calls it.
        bus.addListener(FilterSamplePayload::register);
        // Registering a class object subscribes only its static event-handler methods to the game
        // bus.
        NeoForge.EVENT_BUS.register(PipeNetworks.class);
        NeoForge.EVENT_BUS.register(PipeInteractionEvents.class);
    }
}
