package com.velocitypowered.api.command;

/** Stand-in for Velocity's simple command: the arguments arrive split at spaces. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
