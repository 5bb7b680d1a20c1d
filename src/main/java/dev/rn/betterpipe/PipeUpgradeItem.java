/*
 * An item bound to one PipeTier, exposed through tier(), whose tooltip lists that tier's item
 * batch, fluid batch and nominal interval, followed by an insertion hint.
 */
package dev.rn.betterpipe;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class PipeUpgradeItem extends Item {
    private final PipeTier tier;

    public PipeUpgradeItem(PipeTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public PipeTier tier() { return tier; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The nominal interval is shown, so a higher configured minimum is not reflected here.
        tooltip.add(Component.translatable(
                "tooltip.rn_better_pipe.upgrade",
                tier.batch(),
                tier.fluidBatch(),
                tier.nominalInterval()));
        tooltip.add(Component.translatable("tooltip.rn_better_pipe.insert_upgrade"));
    }
}
