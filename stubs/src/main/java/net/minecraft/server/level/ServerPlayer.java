// Stand-in for Minecraft's ServerPlayer: uses items on blocks, opens and clicks menus, linked to its client player.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayer extends Player {
    private final Player client;
    private int lastMenuId;

    public ServerPlayer(ServerLevel level, Player client) {
        super(level);
        this.client = client;
    }

    public Player clientPlayer() { return client; }

    /** Uses the held item on the centre of a block face. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        return useItemOn(pos, face, Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5));
    }

    /** Posts RightClickBlock; unless a handler cancels it, the held item's useOn runs. */
    public InteractionResult useItemOn(BlockPos pos, Direction face, Vec3 hit) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getMainHandItem();
        return stack.getItem().useOn(new UseOnContext(level(), this, stack, pos, face, hit));
    }

    /** Makes the server menu, sends the extra data, and builds the client menu and screen from those bytes. */
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != null) closeContainer();
        AbstractContainerMenu menu = provider.createMenu(++lastMenuId, getInventory(), this);
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf();
        extraData.accept(data);
        AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, client.getInventory(), data.flip());
        menu.setRemote(clientMenu);
        containerMenu = menu;
        client.containerMenu = clientMenu;
        menu.broadcastChanges();
        Minecraft.getInstance().openScreen(menu.getType(), clientMenu, provider.getDisplayName());
    }

    public void closeContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        client.containerMenu.removed(client);
        containerMenu = null;
        client.containerMenu = null;
        Minecraft.getInstance().screen = null;
    }

    /** A slot click as the click packet delivers it, then the sync to the client. */
    public void handleContainerClick(int slotId, int button, ClickType type) {
        if (containerMenu == null) return;
        containerMenu.clicked(slotId, button, type, this);
        containerMenu.broadcastChanges();
    }

    /** Closes a menu that is no longer valid. */
    public void tick() {
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}
