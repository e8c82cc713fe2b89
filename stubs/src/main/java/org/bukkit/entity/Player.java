package org.bukkit.entity;

/** Stand-in for an online player: only the name is read. */
public interface Player {
    String getName();
}
