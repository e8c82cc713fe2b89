/*
 * Checks the 1.21.11 Fabric execution bridge through both of its constructors. A scheduler that
 * throws must show up as a failed future, which join() reports as a CompletionException whose
 * cause is the thrown exception. The stub server, built from player names, must give those names
 * back and accept a console command.
 */
package gg.dalvovik.minecraft.fabric.v12111;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class Fabric12111ExecutionTest {
    @Test
    void aThrowingSchedulerFailsTheFuture() {
        // Every task is refused at submit, so the null server access is never reached.
        Fabric12111Execution execution = new Fabric12111Execution(task -> {
            throw new IllegalStateException("server stopped");
        }, null);
        CompletionException failure = assertThrows(CompletionException.class,
                () -> execution.onlineIdentifiers().toCompletableFuture().join());
        assertEquals("server stopped", failure.getCause().getMessage());
    }

    @Test
    void readsProfileNamesAndRunsCommandsOnTheServer() {
        Fabric12111Execution execution = new Fabric12111Execution(new MinecraftServer(List.of("Steve")));
        assertEquals(List.of("Steve"), execution.onlineIdentifiers().toCompletableFuture().join());
        assertTrue(execution.dispatchConsoleCommand("say hi").toCompletableFuture().join().isAccepted());
    }
}
