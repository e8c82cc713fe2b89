package com.mojang.authlib;

/** Stand-in for a player's game profile: the name, by its older and newer accessor. */
public final class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String name() {
        return name;
    }
}
