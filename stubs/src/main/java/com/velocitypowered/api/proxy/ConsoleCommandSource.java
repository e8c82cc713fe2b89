package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** Stand-in for the proxy console as a command source. */
public interface ConsoleCommandSource extends CommandSource {
}
