// Stand-in for NeoForge's FluidUtil: buckets and handler-to-handler transfer.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

public final class FluidUtil {
    /** A filled bucket holds 1000 mB of its fluid; anything else holds nothing. */
    public static Optional<FluidStack> getFluidContained(ItemStack stack) {
        return stack.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY
                ? Optional.of(new FluidStack(bucket.content, 1000)) : Optional.empty();
    }

    public static ItemStack getFilledBucket(FluidStack fluid) {
        if (fluid.getFluid() == Fluids.WATER) return new ItemStack(Items.WATER_BUCKET);
        if (fluid.getFluid() == Fluids.LAVA) return new ItemStack(Items.LAVA_BUCKET);
        return ItemStack.EMPTY;
    }

    /** Moves up to the resource from source into destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, FluidStack resource, boolean doTransfer) {
        FluidStack drainable = source.drain(resource, FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int accepted = destination.fill(drainable, FluidAction.SIMULATE);
        if (accepted <= 0) return FluidStack.EMPTY;
        if (!doTransfer) return drainable.copyWithAmount(accepted);
        FluidStack drained = source.drain(drainable.copyWithAmount(accepted), FluidAction.EXECUTE);
        destination.fill(drained, FluidAction.EXECUTE);
        return drained;
    }

    private FluidUtil() {}
}
