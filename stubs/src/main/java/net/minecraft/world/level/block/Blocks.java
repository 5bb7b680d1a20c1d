// Stand-in for Minecraft's Blocks: the host's own blocks (air, stone, a chest, empty/water/lava cauldrons).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cauldrons and air here are plain Blocks, unlike Minecraft's own cauldron and air block classes.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()));
    public static final Block CAULDRON = register("cauldron", new Block(BlockBehaviour.Properties.of()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(BlockBehaviour.Properties.of()));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(BlockBehaviour.Properties.of()));

    private static Block register(String id, Block block) { return BuiltInRegistries.BLOCK.register(ResourceLocation.parse(id), block); }

    private Blocks() {}
}
