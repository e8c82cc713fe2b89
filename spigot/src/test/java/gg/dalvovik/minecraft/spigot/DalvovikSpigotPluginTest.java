/*
 * Enables the Spigot plugin against a stub Bukkit server with one online player and a temporary
 * data folder. It then drives /dalvovik through a sender that records plain-text replies and
 * grants only dalvovik.admin. It also checks the Spigot execution: reads and dispatches go through
 * the plugin, an unknown command comes back as a rejected result, and a scheduler that throws
 * fails the returned future.
 */
package gg.dalvovik.minecraft.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.dalvovik.minecraft.core.ChatFormat;
import gg.dalvovik.stubs.SpigotServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin enabled on the server stand-in, with the bundled config. */
class DalvovikSpigotPluginTest {
    @TempDir
    Path dataFolder;
    private final DalvovikSpigotPlugin plugin = new DalvovikSpigotPlugin();

    /**
     * Runs before each test in this order: set the server, then init with the description file,
     * whose 1.0.0 shows up as version= in the status line, then onEnable.
     */
    @BeforeEach
    void enable() {
        Bukkit.setServer(new SpigotServer(List.of("Steve")));
        plugin.init(new PluginDescriptionFile("Dalvovik", "1.0.0", DalvovikSpigotPlugin.class.getName()),
                dataFolder.toFile());
        plugin.onEnable();
    }

    @AfterEach
    void disable() {
        plugin.onDisable();
    }

    /**
     * The admin flag decides permission: hasPermission is true only for dalvovik.admin, and only
     * when admin is true. Each reply passes through ChatFormat.plain before it is recorded, and
     * onCommand must return true for every outcome, including usage and denial.
     */
    private List<String> run(boolean admin, String... arguments) {
        List<String> messages = new ArrayList<>();
        CommandSender sender = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(ChatFormat.plain(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return admin && permission.equals("dalvovik.admin");
            }
        };
        assertTrue(new DalvovikSpigotCommand(plugin).onCommand(sender, null, "dalvovik", arguments));
        return messages;
    }

    @Test
    void answersStatusReloadAndUsageOnlyToAdmins() {
        // STATUS in capitals is still recognised; with no poll yet, the plugin reports STOPPED and
        // a backoff of zero.
        assertEquals(List.of("[Dalvovik] version=1.0.0 platform=spigot-1.21.4-R0.1-SNAPSHOT state=STOPPED"
                + " lastPoll=never backoff=0 httpStatus=none"), run(true, "STATUS"));
        assertEquals(List.of("[Dalvovik] reload rejected: invalid config (IllegalArgumentException)"),
                run(true, "reload"));
        // An unknown word and an extra argument both get the usage line, so status takes no
        // further arguments.
        assertEquals(List.of("[Dalvovik] Usage: /dalvovik <status|reload>"), run(true, "foo"));
        assertEquals(List.of("[Dalvovik] Usage: /dalvovik <status|reload>"), run(true, "status", "now"));
        assertEquals(List.of("[Dalvovik] You do not have permission."), run(false, "status"));
    }

    @Test
    void runsCommandsOnTheServerThreadAndRejectsUnknownOnes() {
        SpigotExecution execution = new SpigotExecution(plugin);
        assertEquals(List.of("Steve"), execution.onlineIdentifiers().toCompletableFuture().join());
        assertTrue(execution.dispatchConsoleCommand("say hi").toCompletableFuture().join().isAccepted());
        // The unknown command is reported as a completed result with reason COMMAND_REJECTED, not
        // as a failed future.
        assertEquals("COMMAND_REJECTED",
                execution.dispatchConsoleCommand("nosuchcommand").toCompletableFuture().join().reason());
    }

    @Test
    void aThrowingSchedulerFailsTheFuture() {
        // The access would accept any command, so the CompletionException below can only come from
        // the scheduler refusing the task.
        SpigotExecution execution = new SpigotExecution(task -> {
            throw new IllegalStateException("plugin disabled");
        }, new SpigotExecution.ServerAccess() {
            @Override
            public Collection<String> onlineIdentifiers() {
                return List.of();
            }

            @Override
            public boolean dispatchConsoleCommand(String command) {
                return true;
            }
        });
        CompletionException failure = assertThrows(CompletionException.class,
                () -> execution.dispatchConsoleCommand("say hi").toCompletableFuture().join());
        assertEquals("plugin disabled", failure.getCause().getMessage());
    }
}
