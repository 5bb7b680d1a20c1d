// Stand-in for NeoForge's Capabilities: the item and fluid handler capabilities, with the host's providers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CauldronFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>();

        static {
            // Only chests get an item handler here; NeoForge also covers other vanilla containers,
            // such as hoppers.
            BLOCK.registerBlock((level, pos, state, entity, side) -> entity instanceof IItemHandler handler ? handler : null, Blocks.CHEST);
        }
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = new BlockCapability<>();

        static {
            BLOCK.registerBlock((level, pos, state, entity, side) -> new CauldronFluidHandler(level, pos),
                    Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON);
        }
    }

    private Capabilities() {}
}
