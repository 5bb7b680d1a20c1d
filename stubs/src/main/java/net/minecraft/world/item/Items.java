// Stand-in for Minecraft's Items: the host's own items (plain items, the 16 dyes, buckets, chest).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    /**
     * AIR is a plain Item here; in Minecraft it is an AirItem tied to the air block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));
    public static final Map<DyeColor, DyeItem> DYES = new EnumMap<>(DyeColor.class);

    static {
        for (DyeColor color : DyeColor.values()) DYES.put(color, register(color.getSerializedName() + "_dye", new DyeItem(color, new Item.Properties())));
    }

    private static <T extends Item> T register(String id, T item) { return BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item); }

    private Items() {}
}
