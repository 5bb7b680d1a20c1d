// Stand-in for Minecraft's MultiPlayerGameMode: a menu button click reaches the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        var player = Minecraft.getInstance().getServerPlayer();
        var menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }
}
