// Stand-in for Minecraft's client: player, level, open screen, screen factories and colour handlers.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Font font = new Font();
    public final Map<MenuType<?>, RegisterMenuScreensEvent.ScreenConstructor<?, ?>> screens = new HashMap<>();
    public final Map<Block, RegisterColorHandlersEvent.BlockColor> blockColors = new HashMap<>();
    public final Map<Item, RegisterColorHandlersEvent.ItemColor> itemColors = new HashMap<>();
    public Level level;
    public Player player;
    public Screen screen;
    private ServerPlayer serverPlayer;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Joins the integrated server's world as this player. */
    public void join(Level level, Player player, ServerPlayer serverPlayer) {
        this.level = level;
        this.player = player;
        this.serverPlayer = serverPlayer;
        this.screen = null;
    }

    public ServerPlayer getServerPlayer() { return serverPlayer; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void openScreen(MenuType<?> type, AbstractContainerMenu menu, Component title) {
        RegisterMenuScreensEvent.ScreenConstructor constructor = screens.get(type);
        screen = constructor == null ? null : constructor.create(menu, player.getInventory(), title);
        // Screens are always sized 427 by 240 here; Minecraft sizes them from the window's
        // GUI-scaled width and height.
        if (screen != null) screen.init(this, 427, 240);
    }

    /** The tint of a block in the client's level, or -1 without a handler. */
    public int getBlockColor(BlockPos pos, int tintIndex) {
        var handler = blockColors.get(level.getBlockState(pos).getBlock());
        return handler == null ? -1 : handler.getColor(level.getBlockState(pos), level, pos, tintIndex);
    }

    public int getItemColor(ItemStack stack, int tintIndex) {
        var handler = itemColors.get(stack.getItem());
        return handler == null ? -1 : handler.getColor(stack, tintIndex);
    }
}
