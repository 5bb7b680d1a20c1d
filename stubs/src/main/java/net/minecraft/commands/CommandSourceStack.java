// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and what it was told.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class CommandSourceStack {
    private final ServerLevel level;
    private final int permissionLevel;
    /** Success messages, resolved to text. */
    public final List<String> messages = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, int permissionLevel) {
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { messages.add(message.get().getString()); }
}
