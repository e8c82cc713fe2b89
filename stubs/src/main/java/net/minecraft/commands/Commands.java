package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the server's command manager: the Brigadier dispatcher that mods register into,
 * and the vanilla "say", which broadcasts the rest of the line.
 */
public class Commands {
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line with or without its leading "/"; a parse failure is told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (line.startsWith("say ") && source.hasPermission(2)) {
            System.out.println("[Server] " + line.substring(4).trim());
            return;
        }
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException exception) {
            source.sendSuccess(() -> Component.literal(exception.getMessage()).withStyle(ChatFormatting.RED), false);
        }
    }
}
