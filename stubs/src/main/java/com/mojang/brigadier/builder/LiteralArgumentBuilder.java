package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Brigadier's literal node builder. Literals alone are supported: the builder is
 * the tree node the dispatcher walks.
 */
public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> arguments = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> sourceRequirement) {
        this.requirement = sourceRequirement;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        // A literal already added under the same name is replaced here; Brigadier instead merges
        // the new node's command and children into the existing node.
        arguments.put(argument.getLiteral(), argument);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> body) {
        this.command = body;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public LiteralArgumentBuilder<S> getArgument(String name) {
        return arguments.get(name);
    }
}
