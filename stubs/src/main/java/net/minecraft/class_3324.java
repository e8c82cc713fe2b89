package net.minecraft;

import java.util.List;

import net.minecraft.server.players.PlayerList;

/** Stand-in for PlayerManager (intermediary name). */
public final class class_3324 extends PlayerList {
    private final List<class_3222> players;

    public class_3324(List<class_3222> online) {
        super(online);
        this.players = List.copyOf(online);
    }

    /** Player list. */
    public List<class_3222> method_14571() {
        // Unmodifiable copy here; Minecraft's list is live.
        return players;
    }
}
