package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Predicate;

import net.minecraft.commands.Commands;

/** Stand-in for CommandManager (intermediary name). */
public final class class_2170 extends Commands {
    /** The owner permission level. */
    public static final int field_31841 = LEVEL_OWNERS;

    /** Literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** Permission predicate. */
    public static Predicate<class_2168> method_71774(int level) {
        return source -> source.method_9259(level);
    }

    /** Execute with prefix. */
    public void method_44252(class_2168 source, String command) {
        // Here say just prints to standard output; Minecraft broadcasts it to players.
        performPrefixedCommand(source, command);
    }
}
