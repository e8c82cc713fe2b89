package org.bukkit.plugin;

/** Stand-in for Bukkit's plugin type, handed to schedulers. */
public interface Plugin {
}
