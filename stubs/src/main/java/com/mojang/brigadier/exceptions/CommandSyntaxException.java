package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's parse failure: an unknown, refused or incomplete command. */
public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
