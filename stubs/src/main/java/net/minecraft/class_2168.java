package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Stand-in for ServerCommandSource (intermediary name). */
public final class class_2168 extends CommandSourceStack {
    public class_2168(int permissionLevel, Consumer<Component> output) {
        super(permissionLevel, output);
    }

    /** Send feedback. */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        sendSuccess(message::get, broadcastToOps);
    }

    /** Has permission level. */
    public boolean method_9259(int level) {
        return hasPermission(level);
    }
}
