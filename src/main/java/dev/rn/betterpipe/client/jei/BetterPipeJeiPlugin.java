/*
 * Lets players drag item or fluid ingredients from JEI onto the nine sample slots of the item
 * filter screen. For each drag, the handler checks the ingredient's kind against the screen's
 * current sample mode. On a match it offers one drop target per slot, each taking its area from
 * the screen, and a drop passes the stack to the screen's item or fluid accept method.
 */
package dev.rn.betterpipe.client.jei;

import dev.rn.betterpipe.client.ItemFilterScreen;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

@JeiPlugin
public final class BetterPipeJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        // Namespace and path together form the id JEI uses to tell this plugin apart from others.
        return ResourceLocation.fromNamespaceAndPath("rn_better_pipe", "jei_plugin");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(ItemFilterScreen.class, new FilterGhostHandler());
    }

    private static final class FilterGhostHandler implements IGhostIngredientHandler<ItemFilterScreen> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(
                ItemFilterScreen screen,
                ITypedIngredient<I> ingredient,
                boolean doStart
        ) {
            Object actual = ingredient.getIngredient();
            boolean itemIngredient = actual instanceof ItemStack;
            boolean fluidIngredient = actual instanceof FluidStack;
            // Returns no targets for anything that is neither an item nor a fluid, or whose kind
            // doesn't match the screen: an item while fluid samples show, or a fluid while they
            // don't.
            if (!itemIngredient && !fluidIngredient || screen.showingFluidSamples() != fluidIngredient) {
                return List.of();
            }

            List<Target<I>> targets = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                // Copying the loop index into a final local gives each anonymous target its own
                // slot, 0 through 8.
                final int slot = i;
                targets.add(new Target<I>() {
                    @Override
                    public Rect2i getArea() {
                        return screen.ghostSampleArea(slot);
                    }

                    @Override
                    public void accept(I ingredient) {
                        if (ingredient instanceof ItemStack stack) {
                            screen.acceptJeiItem(slot, stack);
                        } else if (ingredient instanceof FluidStack stack) {
                            screen.acceptJeiFluid(slot, stack);
                        }
                    }
                });
            }
            return targets;
        }

        @Override
        public void onComplete() {
        }
    }
}
