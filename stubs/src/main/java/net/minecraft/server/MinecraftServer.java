package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1255;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

/**
 * Stand-in for the Minecraft server, under both the intermediary names (1.21.4, 1.21.11) and the
 * Mojang names (26.1): its thread, players, command manager and an owner-level console source
 * that prints feedback with ANSI styles.
 */
public class MinecraftServer extends class_1255 {
    private final class_2170 commands = new class_2170();
    private final class_3324 players;

    public MinecraftServer(List<String> playerNames) {
        List<class_3222> online = new ArrayList<>();
        for (String name : playerNames) {
            online.add(new class_3222(name));
        }
        players = new class_3324(online);
    }

    /** Player manager. */
    public class_3324 method_3760() {
        return players;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    /** Command manager. */
    public class_2170 method_3734() {
        return commands;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Command source. */
    public class_2168 method_3739() {
        return new class_2168(Commands.LEVEL_OWNERS, message -> System.out.println(message.toAnsi()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return method_3739();
    }
}
