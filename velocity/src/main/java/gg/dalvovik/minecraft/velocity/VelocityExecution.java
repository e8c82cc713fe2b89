/*
 * Adapts the core's PlatformExecution to a Velocity proxy by giving each request its own
 * CompletableFuture, submitting the work to a scheduler and completing the future from inside the
 * scheduled task. The public constructor schedules through the proxy's own scheduler and reads
 * players and runs commands on the real ProxyServer. The package-private constructor accepts any
 * scheduler and proxy access instead. A RuntimeException thrown while scheduling or running the
 * work ends the future exceptionally instead of reaching the caller.
 */
package gg.dalvovik.minecraft.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.minecraft.core.PlatformExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class VelocityExecution implements PlatformExecution {
    private final ProxyScheduler scheduler;
    private final ProxyAccess proxy;

    public VelocityExecution(final Object plugin, final ProxyServer proxy) {
        // With no delay or repeat set, schedule() runs the task once, as soon as the proxy's
        // scheduler picks it up.
        this(task -> proxy.getScheduler().buildTask(plugin, task).schedule(), new VelocityProxyAccess(proxy));
    }

    VelocityExecution(final ProxyScheduler scheduler, final ProxyAccess proxy) {
        this.scheduler = scheduler;
        this.proxy = proxy;
    }

    @Override
    public CompletionStage<Collection<String>> onlineIdentifiers() {
        final CompletableFuture<Collection<String>> future = new CompletableFuture<>();
        // The player list is read inside the scheduled task, so the future completes on a
        // scheduler thread, not the caller's.
        execute(future, () -> future.complete(proxy.onlineIdentifiers()));
        return future;
    }

    @Override
    public CompletionStage<DispatchResult> dispatchConsoleCommand(final String command) {
        final CompletableFuture<DispatchResult> future = new CompletableFuture<>();
        execute(future, () -> {
            final CompletionStage<Boolean> dispatch = proxy.dispatchConsoleCommand(command);
            // The future is completed from the dispatch stage's callback, not when the scheduled
            // task returns, so it waits for the command to finish.
            dispatch.whenComplete((accepted, failure) -> {
                if (failure != null) {
                    future.completeExceptionally(failure);
                } else {
                    // Null counts as rejection: true gives accepted(), while false or null gives
                    // failed("COMMAND_REJECTED").
                    future.complete(Boolean.TRUE.equals(accepted)
                            ? DispatchResult.accepted()
                            : DispatchResult.failed("COMMAND_REJECTED"));
                }
            });
        });
        return future;
    }

    /**
     * Two catches cover two failure points: the outer one handles a scheduler that throws on
     * submission, the inner one handles the operation throwing inside the task.
     */
    private void execute(final CompletableFuture<?> future, final Runnable operation) {
        try {
            scheduler.execute(() -> {
                try {
                    operation.run();
                } catch (final RuntimeException exception) {
                    future.completeExceptionally(exception);
                }
            });
        } catch (final RuntimeException exception) {
            future.completeExceptionally(exception);
        }
    }

    interface ProxyScheduler {
        void execute(Runnable task);
    }

    interface ProxyAccess {
        Collection<String> onlineIdentifiers();

        CompletionStage<Boolean> dispatchConsoleCommand(String command);
    }

    private static final class VelocityProxyAccess implements ProxyAccess {
        private final ProxyServer proxy;

        private VelocityProxyAccess(final ProxyServer proxy) {
            this.proxy = proxy;
        }

        @Override
        public Collection<String> onlineIdentifiers() {
            final List<String> identifiers = new ArrayList<>();
            // Usernames are copied into a new list, so the returned collection does not change
            // when players later join or leave.
            for (final Player player : proxy.getAllPlayers()) {
                identifiers.add(player.getUsername());
            }
            return identifiers;
        }

        @Override
        public CompletionStage<Boolean> dispatchConsoleCommand(final String command) {
            // Runs the command as the console source, and the stage's Boolean is mapped to a
            // DispatchResult by the caller above.
            return proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), command);
        }
    }
}
