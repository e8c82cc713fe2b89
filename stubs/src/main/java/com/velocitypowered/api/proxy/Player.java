package com.velocitypowered.api.proxy;

/** Stand-in for a player connected to the proxy: only the name is read. */
public interface Player {
    String getUsername();
}
