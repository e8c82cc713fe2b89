/*
 * Tests the Velocity plugin's dalvovik command and VelocityExecution's console dispatch against
 * the VelocityProxy from the stubs package, which has one online player, Steve. Command lines run
 * through the proxy as an anonymous CommandSource whose messages are flattened to plain strings,
 * so each assertion compares lists of text lines. Tests that start the plugin call
 * onProxyInitialization first and end with onProxyShutdown. The dispatch helper swaps the proxy
 * for a ProxyAccess that returns a chosen future, which checks how false, null and failed results
 * become a DispatchResult.
 */
package gg.dalvovik.minecraft.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import gg.dalvovik.minecraft.core.ChatFormat;
import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.stubs.VelocityProxy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class DalvovikVelocityPluginTest {
    /**
     * Under JUnit's default per-method lifecycle, each test gets a new instance and so a new
     * proxy, plugin and temporary data directory.
     */
    private final VelocityProxy proxy = new VelocityProxy(List.of("Steve"));
    private final DalvovikVelocityPlugin plugin;

    DalvovikVelocityPluginTest(@TempDir Path dataDirectory) {
        plugin = new DalvovikVelocityPlugin(proxy, LoggerFactory.getLogger("test"), dataDirectory);
    }

    /** Runs a console line through the proxy, as a source with or without dalvovik.admin. */
    private List<String> run(boolean admin, String commandLine) {
        List<String> messages = new ArrayList<>();
        CommandSource source = new CommandSource() {
            @Override
            public void sendMessage(Component message) {
                // Each message is serialised to section-sign legacy text and passed through
                // ChatFormat.plain, so assertions compare strings rather than Components.
                messages.add(ChatFormat.plain(LegacyComponentSerializer.legacySection().serialize(message)));
            }

            @Override
            public boolean hasPermission(String permission) {
                // Grants only the exact node dalvovik.admin, and only for an admin source; every
                // other check answers false.
                return admin && permission.equals("dalvovik.admin");
            }
        };
        // join blocks until the proxy finishes; a false result is reported as the single line
        // refused, so it differs from an empty message list.
        return proxy.executeAsync(source, commandLine).join() ? messages : List.of("refused");
    }

    @Test
    void answersStatusReloadAndUsageOnlyToAdmins() {
        // Before onProxyInitialization the platform reads plain velocity; after it, the proxy's
        // version is appended, as the next assertion shows.
        assertEquals("version=development platform=velocity state=STOPPED lastPoll=never backoff=0 httpStatus=none",
                ChatFormat.plain(plugin.statusLine()));
        plugin.onProxyInitialization(new ProxyInitializeEvent());
        try {
            // Status with a capital S is still matched, so the subcommand is compared regardless
            // of case.
            assertEquals(List.of("[Dalvovik] version=development platform=velocity-3.4.0-SNAPSHOT state=STOPPED"
                    + " lastPoll=never backoff=0 httpStatus=none"), run(true, "dalvovik Status"));
            // Reload fails validation here, and the reply names the exception type.
            assertEquals(List.of("[Dalvovik] reload rejected: invalid config (IllegalArgumentException)"),
                    run(true, "dalvovik reload"));
            // An unknown subcommand and a missing one both give this usage line.
            assertEquals(List.of("[Dalvovik] Usage: /dalvovik <status|reload>"), run(true, "dalvovik foo"));
            assertEquals(List.of("[Dalvovik] Usage: /dalvovik <status|reload>"), run(true, "dalvovik"));
            // Without dalvovik.admin the proxy's result is false, so run reports refused.
            assertEquals(List.of("refused"), run(false, "dalvovik status"));
        } finally {
            // In finally so the plugin shuts down even when an assertion above fails.
            plugin.onProxyShutdown(new ProxyShutdownEvent());
        }
    }

    @Test
    void rejectsFalseOrNullAndFailsOnAFailedDispatch() {
        // A false result and a null result both map to a rejection with reason COMMAND_REJECTED.
        assertEquals("COMMAND_REJECTED", dispatch(CompletableFuture.completedFuture(false)).join().reason());
        assertEquals("COMMAND_REJECTED", dispatch(CompletableFuture.completedFuture(null)).join().reason());
        // A failed stage is not turned into a rejection: join throws CompletionException whose
        // cause is the original exception, message intact.
        CompletionException failure = assertThrows(CompletionException.class,
                () -> dispatch(CompletableFuture.failedFuture(new IllegalStateException("proxy stopping"))).join());
        assertEquals("proxy stopping", failure.getCause().getMessage());
    }

    @Test
    void runsConsoleCommandsThroughTheProxy() {
        plugin.onProxyInitialization(new ProxyInitializeEvent());
        VelocityExecution execution = new VelocityExecution(plugin, proxy);
        // Identifiers are the online player names, so the single player gives [Steve]; copying
        // into a List makes the comparison independent of the Collection type.
        assertEquals(List.of("Steve"), List.copyOf(execution.onlineIdentifiers().toCompletableFuture().join()));
        // The plugin's own command is accepted once the plugin is initialised; an unregistered
        // name is not.
        assertTrue(execution.dispatchConsoleCommand("dalvovik status").toCompletableFuture().join().isAccepted());
        assertFalse(execution.dispatchConsoleCommand("nosuchcommand").toCompletableFuture().join().isAccepted());
        plugin.onProxyShutdown(new ProxyShutdownEvent());
    }

    private static CompletableFuture<DispatchResult> dispatch(
            CompletionStage<Boolean> result) {
        // Runnable::run runs callbacks on the calling thread, and this ProxyAccess has no players
        // and returns the given stage for any command, so the result depends only on that stage.
        return new VelocityExecution(Runnable::run, new VelocityExecution.ProxyAccess() {
            @Override
            public Collection<String> onlineIdentifiers() {
                return List.of();
            }

            @Override
            public CompletionStage<Boolean> dispatchConsoleCommand(String command) {
                return result;
            }
        }).dispatchConsoleCommand("say hi").toCompletableFuture();
    }
}
