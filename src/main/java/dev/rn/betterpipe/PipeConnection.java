/*
 * Names each state a pipe side can take, with the lowercase string that getSerializedName returns
 * for block-state values.
 */
package dev.rn.betterpipe;

import net.minecraft.util.StringRepresentable;

public enum PipeConnection implements StringRepresentable {
    NONE("none"),
    NORMAL("normal"),
    PIPE("pipe"),
    EXTRACT("extract"),
    BLOCKED("blocked");

    private final String name;
    PipeConnection(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
}
