package gg.dalvovik.minecraft.spigot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the Bukkit scheduler, or on Folia's schedulers through reflection when the Folia
 * server class is present.
 */
final class FoliaSchedulers implements SpigotExecution.GlobalScheduler {
  private static final String FOLIA_SERVER_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";
  private final Plugin plugin;
  private final boolean folia;

  FoliaSchedulers(final Plugin plugin) {
    this.plugin = plugin;
    this.folia = isClassPresent(FOLIA_SERVER_CLASS);
  }

  @Override
  public void execute(final Runnable task) {
    if (!folia) {
      Bukkit.getScheduler().runTask(plugin, task);
      return;
    }
    invokeScheduler("getGlobalRegionScheduler", "run", task);
  }

  void executeAsync(final Runnable task) {
    if (!folia) {
      Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
      return;
    }
    invokeScheduler("getAsyncScheduler", "runNow", task);
  }

  boolean isFolia() {
    return folia;
  }

  private void invokeScheduler(final String accessor, final String methodName, final Runnable task) {
    try {
      // The accessor is a static method on Bukkit, so it is invoked with a null receiver.
      final Object scheduler = Bukkit.class.getMethod(accessor).invoke(null);
      final Method method = findTwoArgumentMethod(scheduler.getClass(), methodName);
      // The scheduler's second argument is given a Consumer whose argument is ignored.
      final Consumer<Object> consumer = ignored -> task.run();
      method.invoke(scheduler, plugin, consumer);
    } catch (final IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
      throw new IllegalStateException("Unable to use the Folia scheduler", exception);
    }
  }

  /**
   * Matches by name and parameter count only; the first two-argument overload found is used.
   */
  private static Method findTwoArgumentMethod(final Class<?> type, final String name) throws NoSuchMethodException {
    for (final Method method : type.getMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == 2) {
        return method;
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name);
  }

  private static boolean isClassPresent(final String name) {
    try {
      // Uses the server's class loader; false keeps the class from being initialized.
      final ClassLoader loader = Bukkit.getServer().getClass().getClassLoader();
      Class.forName(name, false, loader);
      return true;
    } catch (final ClassNotFoundException ignored) {
      return false;
    }
  }
}
