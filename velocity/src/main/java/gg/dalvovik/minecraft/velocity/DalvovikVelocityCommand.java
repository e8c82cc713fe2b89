/*
 * Handles the proxy command: exactly one argument, matched case-insensitively, selects the status
 * or reload reply from the plugin, and any other input gets a usage line. Every reply goes through
 * one helper that adds a prefix and turns the text into a chat component through the plugin.
 */
package gg.dalvovik.minecraft.velocity;

import com.velocitypowered.api.command.SimpleCommand;

import gg.dalvovik.minecraft.core.ChatFormat;

/** /dalvovik status and reload commands. */
public final class DalvovikVelocityCommand implements SimpleCommand {
    private final DalvovikVelocityPlugin plugin;

    DalvovikVelocityCommand(final DalvovikVelocityPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(final Invocation invocation) {
        final String[] arguments = invocation.arguments();
        // Exactly one argument is required, so "status extra" or no arguments at all fall through
        // to the usage reply; "STATUS" still matches.
        if (arguments.length == 1 && "status".equalsIgnoreCase(arguments[0])) {
            send(invocation, plugin.statusLine());
        } else if (arguments.length == 1 && "reload".equalsIgnoreCase(arguments[0])) {
            // The text the plugin returns from the reload is sent back as the reply.
            send(invocation, plugin.reloadConnector());
        } else {
            send(invocation, ChatFormat.usage("dalvovik"));
        }
    }

    @Override
    public boolean hasPermission(final Invocation invocation) {
        // Every subcommand, status included, needs dalvovik.admin.
        return invocation.source().hasPermission("dalvovik.admin");
    }

    private static void send(final Invocation invocation, final String message) {
        // Legacy § codes style the bracketed prefix, and §r resets them so the message keeps the
        // default style.
        invocation.source().sendMessage(DalvovikVelocityPlugin.component("§8[§dDalvovik§8]§r " + message));
    }

}
