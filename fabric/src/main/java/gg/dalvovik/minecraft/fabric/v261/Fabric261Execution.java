/*
 * Bridges the core PlatformExecution contract to a running Minecraft server. Each request creates
 * a future and schedules the real work onto the server thread through the scheduler. There the
 * future is completed with the result, or exceptionally with a thrown runtime exception. Scheduler
 * and server access are small interfaces, so the package-private constructor can take substitutes
 * in place of a live server.
 */
package gg.dalvovik.minecraft.fabric.v261;

import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.minecraft.core.PlatformExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-thread player-list and dispatch adapter for Minecraft 26.1 Fabric. */
public final class Fabric261Execution implements PlatformExecution {
    private final ServerScheduler scheduler;
    private final ServerAccess server;

    public Fabric261Execution(MinecraftServer server) {
        // execute() queues each task onto the server thread.
        this(server::execute, new MinecraftServerAccess(server));
    }

    Fabric261Execution(ServerScheduler scheduler, ServerAccess server) {
        this.scheduler = scheduler;
        this.server = server;
    }

    @Override
    public CompletionStage<Collection<String>> onlineIdentifiers() {
        CompletableFuture<Collection<String>> future = new CompletableFuture<>();
        execute(future, () -> future.complete(server.onlineIdentifiers()));
        return future;
    }

    @Override
    public CompletionStage<DispatchResult> dispatchConsoleCommand(String command) {
        CompletableFuture<DispatchResult> future = new CompletableFuture<>();
        // With the live server access, every dispatch that returns normally maps to accepted. A
        // RuntimeException completes the future exceptionally instead.
        execute(future, () -> future.complete(server.dispatchConsoleCommand(command) ? DispatchResult.accepted() : DispatchResult.failed("COMMAND_REJECTED")));
        return future;
    }

    /**
     * RuntimeExceptions are caught at two points: when the scheduler refuses the task, and when
     * the operation throws on the server thread. In either case the future is completed
     * exceptionally instead of being left pending.
     */
    private void execute(CompletableFuture<?> future, Runnable operation) {
        try {
            scheduler.execute(() -> {
                try {
                    operation.run();
                } catch (RuntimeException error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (RuntimeException exception) {
            future.completeExceptionally(exception);
        }
    }

    interface ServerScheduler {
        void execute(Runnable task);
    }

    interface ServerAccess {
        Collection<String> onlineIdentifiers();

        boolean dispatchConsoleCommand(String command);
    }

    private static final class MinecraftServerAccess implements ServerAccess {
        private final MinecraftServer server;

        private MinecraftServerAccess(MinecraftServer server) {
            this.server = server;
        }

        @Override
        public Collection<String> onlineIdentifiers() {
            List<String> names = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Collects each player's profile name, in player-list order, into a fresh list.
                names.add(player.getGameProfile().name());
            }
            return names;
        }

        @Override
        public boolean dispatchConsoleCommand(String command) {
            // The command's result is not inspected, so this returns true unless
            // performPrefixedCommand throws.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            return true;
        }
    }
}
