// Stand-in for Minecraft's Component: literal or translated text, resolved through the lang files.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class Component {
    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null, new Object[0]); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }

    /** The text as a player reads it. */
    public String getString() {
        if (key == null) return text;
        String template = Language.getInstance().getOrDefault(key);
        Object[] resolved = Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : arg).toArray();
        try {
            return String.format(template, resolved);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    /**
     * Gives the resolved text, where Minecraft prints a debug form of the contents, such as
     * literal{...}.
     */
    @Override public String toString() { return getString(); }
}
