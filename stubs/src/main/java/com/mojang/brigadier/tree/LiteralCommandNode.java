// Stand-in for brigadier's LiteralCommandNode: a word in the command tree with its requirement, command and redirect.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public final class LiteralCommandNode<S> {
    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final LiteralCommandNode<S> redirect;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, LiteralCommandNode<S> redirect) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
    }

    public Command<S> getCommand() { return command; }
    public LiteralCommandNode<S> getRedirect() { return redirect; }
    public boolean canUse(S source) { return requirement.test(source); }
    public LiteralCommandNode<S> getChild(String name) { return children.get(name); }
    /**
     * A child whose name is already present replaces the old node and its subtree here; brigadier
     * merges it into the existing node instead.
     */
    public void addChild(LiteralCommandNode<S> child) { children.put(child.literal, child); }
}
