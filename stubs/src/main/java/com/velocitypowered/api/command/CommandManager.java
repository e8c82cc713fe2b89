package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Velocity's command manager. */
public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    /** Completes true when a command ran, false when none is known to that source. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String commandLine);
}
