package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the online players. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Takes players up front, unlike Minecraft.
     */
    public PlayerList(List<? extends ServerPlayer> online) {
        players.addAll(online);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
