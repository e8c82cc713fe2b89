package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for whoever runs a command: an adventure Audience with permissions. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
