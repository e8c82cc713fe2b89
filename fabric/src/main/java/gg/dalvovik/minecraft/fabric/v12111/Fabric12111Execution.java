/*
 * Runs the two PlatformExecution operations on the server's own thread and reports their outcome
 * through futures. Each public method creates a CompletableFuture, hands execute a task that
 * completes it, and returns the future at once; the scheduler decides when the task runs, which
 * for the public constructor is MinecraftServer.execute. The package-private constructor accepts
 * any ServerScheduler and ServerAccess, so both the thread hop and the server calls can be swapped
 * out. A RuntimeException from scheduling or from the task completes the future exceptionally
 * instead of reaching the caller.
 */
package gg.dalvovik.minecraft.fabric.v12111;

import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.minecraft.core.PlatformExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Adapts current Fabric entry points to platform-neutral dispatch results.
 */
public final class Fabric12111Execution implements PlatformExecution {
    private final ServerScheduler scheduler;
    private final ServerAccess server;

    public Fabric12111Execution(MinecraftServer server) {
        // The server serves as its own scheduler and is wrapped in MinecraftServerAccess for
        // player names and commands.
        this(server::execute, new MinecraftServerAccess(server));
    }

    Fabric12111Execution(ServerScheduler scheduler, ServerAccess server) {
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
        // A false return maps to failed("COMMAND_REJECTED"); MinecraftServerAccess returns true
        // whenever its dispatch call returns normally, so with it a problem shows up only as an
        // exception.
        execute(future, () -> future.complete(
                server.dispatchConsoleCommand(command)
                        ? DispatchResult.accepted()
                        : DispatchResult.failed("COMMAND_REJECTED")));
        return future;
    }

    /**
     * The inner catch handles a RuntimeException raised by the operation on the scheduler's
     * thread; the outer catch handles the scheduler itself throwing when the task is handed over.
     * In both cases the same future is completed exceptionally with that exception.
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

    /** Seam for running work on the server thread. */
    interface ServerScheduler {
        void execute(Runnable task);
    }

    /** Seam for reading server state and dispatching commands. */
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
            // A new list on every call, empty when the iterated collection is empty, with one name
            // per element in iteration order.
            List<String> names = new ArrayList<>();
            for (class_3222 player : server.method_3760().method_14571()) {
                names.add(player.method_7334().name());
            }
            return names;
        }

        @Override
        public boolean dispatchConsoleCommand(String command) {
            // Any exception raised here propagates to execute, which completes the future
            // exceptionally instead of returning true.
            server.method_3734().method_44252(server.method_3739(), command);
            return true;
        }
    }
}
