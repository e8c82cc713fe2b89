package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

/** Stand-in for an online player: only the profile is read. */
public class ServerPlayer {
    private final GameProfile profile;

    public ServerPlayer(String name) {
        this.profile = new GameProfile(name);
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
