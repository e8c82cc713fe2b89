package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

/** Stand-in for the Velocity proxy interface that plugins are handed. */
public interface ProxyServer {
    ProxyVersion getVersion();

    CommandManager getCommandManager();

    ConsoleCommandSource getConsoleCommandSource();

    Scheduler getScheduler();

    Collection<Player> getAllPlayers();
}
