package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for ServerPlayerEntity (intermediary name). */
public final class class_3222 extends ServerPlayer {
    /**
     * Needs only a name, unlike Minecraft.
     */
    public class_3222(String name) {
        super(name);
    }

    /** Game profile. */
    public GameProfile method_7334() {
        return getGameProfile();
    }
}
