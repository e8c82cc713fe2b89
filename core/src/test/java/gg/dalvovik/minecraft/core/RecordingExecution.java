/*
 * Stands in for the game platform in tests. Both calls return already completed futures, so the
 * engine's asynchronous continuations go ahead without waiting.
 */
package gg.dalvovik.minecraft.core;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

/** A platform with one online player, Steve, that accepts "say" commands and records each dispatch. */
final class RecordingExecution implements PlatformExecution {
    /**
     * A thread-safe list, because dispatches are recorded on the engine's worker thread while
     * tests read the list from their own thread.
     */
    final List<String> dispatched = new CopyOnWriteArrayList<>();

    @Override
    public CompletionStage<Collection<String>> onlineIdentifiers() {
        return CompletableFuture.completedFuture(List.of("Steve"));
    }

    @Override
    public CompletionStage<DispatchResult> dispatchConsoleCommand(String command) {
        dispatched.add(command);
        // Anything not starting with say and a space is refused with COMMAND_REJECTED, which the
        // job test relies on for nosuchcommand.
        return CompletableFuture.completedFuture(command.startsWith("say ")
                ? DispatchResult.accepted() : DispatchResult.failed("COMMAND_REJECTED"));
    }
}
