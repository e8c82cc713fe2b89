package com.velocitypowered.api.command;

import java.util.Set;

/** Stand-in for a command's registration data: its aliases. */
public interface CommandMeta {
    Set<String> getAliases();

    interface Builder {
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
