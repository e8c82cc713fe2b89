/*
 * Implements PlatformExecution by running each request as a task on a ServerScheduler and
 * answering through a CompletableFuture that is returned at once. The public constructor wires the
 * server's execute method as the scheduler and a MinecraftServerAccess for reads and command
 * dispatch. The package-private constructor takes any scheduler and access pair. Both operations
 * go through execute, so a RuntimeException thrown while scheduling or while running the task ends
 * as exceptional completion of the caller's future.
 */
package gg.dalvovik.minecraft.fabric.v1214;

import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.minecraft.core.PlatformExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Runs Dalvovik platform work on the Minecraft server thread for Fabric 1.21.4. */
public final class Fabric1214Execution implements PlatformExecution {
    private final ServerScheduler scheduler;
    private final ServerAccess server;

    public Fabric1214Execution(MinecraftServer server) {
        // The server's execute method becomes the scheduler.
        this(server::execute, new MinecraftServerAccess(server));
    }

    Fabric1214Execution(ServerScheduler scheduler, ServerAccess server) {
        this.scheduler = scheduler;
        this.server = server;
    }

    @Override
    public CompletionStage<Collection<String>> onlineIdentifiers() {
        CompletableFuture<Collection<String>> future = new CompletableFuture<>();
        // The future is completed from inside the scheduled task, not on the calling thread.
        // Callers must chain on the stage rather than expect a value on return.
        execute(future, () -> future.complete(server.onlineIdentifiers()));
        return future;
    }

    @Override
    public CompletionStage<DispatchResult> dispatchConsoleCommand(String command) {
        CompletableFuture<DispatchResult> future = new CompletableFuture<>();
        execute(future, () -> future.complete(
                server.dispatchConsoleCommand(command) ? DispatchResult.accepted() : DispatchResult.failed("COMMAND_REJECTED")));
        return future;
    }

    private void execute(CompletableFuture<?> future, Runnable operation) {
        try {
            // A RuntimeException from the operation is caught inside the task, so it completes the
            // future instead of propagating into the scheduler.
            scheduler.execute(() -> {
                try {
                    operation.run();
                } catch (RuntimeException taskException) {
                    future.completeExceptionally(taskException);
                }
            });
        } catch (RuntimeException schedulingException) {
            // This covers the scheduler itself throwing on submission. In that case the task never
            // runs, and this is the only place the future gets completed.
            future.completeExceptionally(schedulingException);
        }
    }

    interface ServerScheduler {
        /** Schedules one task on the Minecraft server thread. */
        void execute(Runnable task);
    }

    interface ServerAccess {
        /** Reads the current online-player identifiers on the Minecraft server thread. */
        Collection<String> onlineIdentifiers();

        /** Dispatches one command on the Minecraft server thread. */
        boolean dispatchConsoleCommand(String command);
    }

    private static final class MinecraftServerAccess implements ServerAccess {
        private final MinecraftServer server;

        private MinecraftServerAccess(MinecraftServer server) {
            this.server = server;
        }

        @Override
        public Collection<String> onlineIdentifiers() {
            // A new list is built on every call, in the order method_14571 yields players. It is
            // empty when no one is online.
            List<String> names = new ArrayList<>();
            for (class_3222 player : server.method_3760().method_14571()) {
                names.add(player.method_7334().getName());
            }
            return names;
        }

        @Override
        public boolean dispatchConsoleCommand(String command) {
            // The return value of method_44252 is not inspected, so this access always reports
            // true.
            server.method_3734().method_44252(server.method_3739(), command);
            return true;
        }
    }
}
