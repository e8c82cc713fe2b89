package org.bukkit.command;

/** Stand-in for Bukkit's server console sender. */
public interface ConsoleCommandSender extends CommandSender {
}
