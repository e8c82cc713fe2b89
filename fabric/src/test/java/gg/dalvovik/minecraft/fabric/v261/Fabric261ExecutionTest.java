/*
 * Checks the 26.1 Fabric execution in two ways. An exception thrown by the server access inside a
 * scheduled task must fail the returned future rather than escape the call. The stub server built
 * from player names must report those names and accept a console command.
 */
package gg.dalvovik.minecraft.fabric.v261;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class Fabric261ExecutionTest {
    @Test
    void aThrowingServerFailsTheFuture() {
        // Runnable::run executes each task inline, so the only source of failure is the throwing
        // dispatch below; join() wraps it in a CompletionException with the original exception as
        // cause.
        Fabric261Execution execution = new Fabric261Execution(Runnable::run, new Fabric261Execution.ServerAccess() {
            @Override
            public Collection<String> onlineIdentifiers() {
                return List.of();
            }

            @Override
            public boolean dispatchConsoleCommand(String command) {
                throw new IllegalStateException("no command manager");
            }
        });
        CompletionException failure = assertThrows(CompletionException.class,
                () -> execution.dispatchConsoleCommand("say hi").toCompletableFuture().join());
        assertEquals("no command manager", failure.getCause().getMessage());
    }

    @Test
    void readsProfileNamesAndRunsCommandsOnTheServer() {
        Fabric261Execution execution = new Fabric261Execution(new MinecraftServer(List.of("Steve")));
        assertEquals(List.of("Steve"), execution.onlineIdentifiers().toCompletableFuture().join());
        assertTrue(execution.dispatchConsoleCommand("say hi").toCompletableFuture().join().isAccepted());
    }
}
