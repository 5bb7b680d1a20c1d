// Stand-in for Minecraft's BlockBehaviour: the overridable block hooks the host calls through BlockState.
package net.minecraft.world.level.block.state;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Properties are ignored here, so strength and occlusion settings have no effect, unlike
 * Minecraft, which keeps them for the block.
 */
public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) {}

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.box(0, 0, 0, 1, 1, 1); }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** Takes the block entity away once the block itself changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.getBlock() != newState.getBlock()) level.removeBlockEntity(pos);
    }

    /** The items named by data/NS/loot_table/blocks/ID.json on the class path; no table, no drops. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey((Block) this);
        List<ItemStack> drops = new ArrayList<>();
        var stream = BlockBehaviour.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (stream == null) return drops;
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Each entry's name becomes one stack of one item, ignoring rolls, conditions and
            // functions, where Minecraft evaluates the loot table in full.
            for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()));
                    if (item != null) drops.add(new ItemStack(item));
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return drops;
    }

    public static class Properties {
        public static Properties of() { return new Properties(); }
        public Properties strength(float strength) { return this; }
        public Properties noOcclusion() { return this; }
    }
}
