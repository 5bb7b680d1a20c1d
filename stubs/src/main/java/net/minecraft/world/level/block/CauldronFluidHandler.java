// Stand-in for NeoForge's cauldron fluid wrapper: one 1000 mB tank, filled and drained whole, kept in the block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Every water cauldron counts as full here because the stub's cauldrons have no level property,
 * while NeoForge's cauldron wrapper reads the cauldron's level.
 */
public record CauldronFluidHandler(Level level, BlockPos pos) implements IFluidHandler {
    private static final int CAPACITY = 1000;

    private Fluid content() {
        Block block = level.getBlockState(pos).getBlock();
        return block == Blocks.WATER_CAULDRON ? Fluids.WATER : block == Blocks.LAVA_CAULDRON ? Fluids.LAVA : Fluids.EMPTY;
    }

    @Override public int getTanks() { return 1; }
    @Override public FluidStack getFluidInTank(int tank) { return new FluidStack(content(), CAPACITY); }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        Block filled = resource.getFluid() == Fluids.WATER ? Blocks.WATER_CAULDRON : resource.getFluid() == Fluids.LAVA ? Blocks.LAVA_CAULDRON : null;
        if (filled == null || content() != Fluids.EMPTY || resource.getAmount() < CAPACITY) return 0;
        if (action.execute()) level.setBlock(pos, filled.defaultBlockState(), Block.UPDATE_ALL);
        return CAPACITY;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (content() == Fluids.EMPTY || resource.getFluid() != content() || resource.getAmount() < CAPACITY) return FluidStack.EMPTY;
        FluidStack drained = new FluidStack(content(), CAPACITY);
        if (action.execute()) level.setBlock(pos, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
        return drained;
    }
}
