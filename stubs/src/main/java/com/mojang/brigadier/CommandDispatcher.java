package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's dispatcher: parses a line word by word down the literal tree; a node
 * whose requirement the source fails is not there for it.
 */
public final class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Also takes a builder for a supertype of the source, so the Mojang-named tree of 26.1
     * (CommandSourceStack) registers into the intermediary-typed dispatcher (class_2168).
     */
    @SuppressWarnings("unchecked")
    public void register(LiteralArgumentBuilder<? super S> command) {
        root.then((LiteralArgumentBuilder<S>) command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split(" +")) {
            LiteralArgumentBuilder<S> next = node.getArgument(word);
            if (next == null || !next.getRequirement().test(source)) {
                throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + input);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
