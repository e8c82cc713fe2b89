package gg.dalvovik.minecraft.spigot;

import gg.dalvovik.minecraft.core.DispatchResult;
import gg.dalvovik.minecraft.core.PlatformExecution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs server calls through the global scheduler and returns futures that the scheduled task
 * completes.
 */
public final class SpigotExecution implements PlatformExecution {
  private final GlobalScheduler scheduler;
  private final ServerAccess server;

  public SpigotExecution(final Plugin plugin) {
    this(new FoliaSchedulers(plugin), new BukkitServerAccess());
  }

  /**
   * Lets the scheduler and server access be replaced.
   */
  SpigotExecution(final GlobalScheduler scheduler, final ServerAccess server) {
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
  public CompletionStage<DispatchResult> dispatchConsoleCommand(final String command) {
    CompletableFuture<DispatchResult> future = new CompletableFuture<>();
    execute(future, () -> future.complete(
        server.dispatchConsoleCommand(command) ? DispatchResult.accepted() : DispatchResult.failed("COMMAND_REJECTED")
    ));
    return future;
  }

  /**
   * A RuntimeException from scheduling or from the task completes the future exceptionally, so the
   * caller is not left waiting.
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

  interface GlobalScheduler {
    void execute(Runnable task);
  }

  interface ServerAccess {
    Collection<String> onlineIdentifiers();

    boolean dispatchConsoleCommand(String command);
  }

  private static final class BukkitServerAccess implements ServerAccess {
    @Override
    public Collection<String> onlineIdentifiers() {
      // Copied into a new list inside the scheduled task, so callers receive a snapshot of names.
      List<String> names = new ArrayList<>();
      for (Player player : Bukkit.getOnlinePlayers()) {
        names.add(player.getName());
      }
      return names;
    }

    @Override
    public boolean dispatchConsoleCommand(final String command) {
      return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }
  }
}
