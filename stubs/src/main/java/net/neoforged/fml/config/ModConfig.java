// Stand-in for NeoForge's ModConfig: config kinds.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type {
        SERVER
    }

    private ModConfig() {}
}
