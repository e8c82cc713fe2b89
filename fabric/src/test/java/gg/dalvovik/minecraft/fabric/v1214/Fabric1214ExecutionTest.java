/*
 * Checks that the 1.21.4 Fabric execution does its reads and command dispatch only inside tasks
 * handed to its scheduler. It also checks the single-argument constructor against the stub server
 * built from player names.
 */
package gg.dalvovik.minecraft.fabric.v1214;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.dalvovik.minecraft.core.DispatchResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class Fabric1214ExecutionTest {
    @Test
    void readsPlayersAndDispatchesOnlyWhenTheSchedulerRuns() {
        // Collects the scheduled tasks without running them, standing in for a server thread that
        // has not run them yet.
        ArrayDeque<Runnable> serverThread = new ArrayDeque<>();
        List<String> dispatched = new ArrayList<>();
        Fabric1214Execution execution = new Fabric1214Execution(serverThread::add, new Fabric1214Execution.ServerAccess() {
            @Override
            public Collection<String> onlineIdentifiers() {
                return List.of("Steve");
            }

            @Override
            public boolean dispatchConsoleCommand(String command) {
                dispatched.add(command);
                return true;
            }
        });
        CompletableFuture<Collection<String>> names = execution.onlineIdentifiers().toCompletableFuture();
        CompletableFuture<DispatchResult> result = execution.dispatchConsoleCommand("say hi").toCompletableFuture();
        // Nothing has run yet, so both futures must still be pending and the access untouched; a
        // result here would mean the call did its work outside the scheduler.
        assertFalse(names.isDone() || result.isDone());
        assertEquals(List.of(), dispatched);
        // Draining the queue in order completes both futures: List.of("Steve") then comes back,
        // and "say hi" reaches the access exactly once.
        serverThread.forEach(Runnable::run);
        assertEquals(List.of("Steve"), names.join());
        assertTrue(result.join().isAccepted());
        assertEquals(List.of("say hi"), dispatched);
    }

    @Test
    void readsProfileNamesAndRunsCommandsOnTheServer() {
        Fabric1214Execution execution = new Fabric1214Execution(new MinecraftServer(List.of("Steve", "Alex")));
        assertEquals(List.of("Steve", "Alex"), execution.onlineIdentifiers().toCompletableFuture().join());
        assertTrue(execution.dispatchConsoleCommand("say hi").toCompletableFuture().join().isAccepted());
    }
}
