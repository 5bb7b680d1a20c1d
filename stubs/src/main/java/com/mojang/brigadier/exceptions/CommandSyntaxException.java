// Stand-in for brigadier's CommandSyntaxException: a line that does not parse to a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
