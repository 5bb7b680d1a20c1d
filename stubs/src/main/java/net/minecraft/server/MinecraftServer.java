// Stand-in for Minecraft's integrated server: loads SERVER configs, registers commands, owns one level and its players, ticks and stops.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class MinecraftServer {
    private final ServerLevel level = new ServerLevel(this);
    private final Commands commands = new Commands();
    private final List<ServerPlayer> players = new ArrayList<>();

    private MinecraftServer() {}

    /** Loads the mods (once per JVM), then starts a server whose run folder holds serverconfig/. */
    public static MinecraftServer start(Path runDirectory) {
        List<ModContainer> mods = ModLoader.load();
        MinecraftServer server = new MinecraftServer();
        for (ModContainer mod : mods) {
            var spec = mod.getConfig(ModConfig.Type.SERVER);
            if (spec != null) spec.load(readConfig(runDirectory.resolve("serverconfig").resolve(mod.getModId() + "-server.toml")));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands.getDispatcher()));
        return server;
    }

    /** The `key = value` lines of a config file; none when it is missing. */
    private static Map<String, String> readConfig(Path file) {
        Map<String, String> entries = new HashMap<>();
        if (!Files.exists(file)) return entries;
        try {
            for (String line : Files.readAllLines(file)) {
                int equals = line.indexOf('=');
                // Only flat key = value lines are read, unlike the TOML parser NeoForge uses:
                // section headers are skipped instead of prefixing keys, and quotes stay in the
                // value.
                if (equals > 0 && !line.trim().startsWith("#")) entries.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    public ServerLevel overworld() { return level; }
    public Commands getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack(int permissionLevel) { return new CommandSourceStack(level, permissionLevel); }

    /** A player who joins with a client of their own, standing at the origin. */
    public ServerPlayer addPlayer() {
        Player client = new Player(level.clientView());
        ServerPlayer player = new ServerPlayer(level, client);
        players.add(player);
        Minecraft.getInstance().join(client.level(), client, player);
        return player;
    }

    /**
     * Posts no server tick events, unlike NeoForge, which posts ServerTickEvent Pre and Post
     * around a server tick.
     */
    public void tick() {
        level.tick();
        players.forEach(ServerPlayer::tick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        for (ModContainer mod : ModLoader.load()) {
            var spec = mod.getConfig(ModConfig.Type.SERVER);
            if (spec != null) spec.unload();
        }
    }
}
