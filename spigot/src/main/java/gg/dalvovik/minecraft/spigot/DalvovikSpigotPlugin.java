package gg.dalvovik.minecraft.spigot;

import gg.dalvovik.minecraft.core.ChatFormat;
import gg.dalvovik.minecraft.core.ConnectorController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DalvovikSpigotPlugin extends JavaPlugin {
  private ConnectorController controller;
  private Path configPath;

  @Override
  public void onEnable() {
    // Set before the try, so the controller gets a path even if preparing the folder fails.
    this.configPath = getDataFolder().toPath().resolve("config.properties");
    try {
      Files.createDirectories(getDataFolder().toPath());
      if (!Files.exists(configPath)) {
        saveResource("config.properties", false);
      }
    } catch (final IOException exception) {
      // Only logged; startup continues and the controller may find no config file.
      getLogger().log(Level.SEVERE, "Unable to prepare Dalvovik configuration", exception);
    }
    final String platform = platformName();
    controller = new ConnectorController(
        configPath,
        () -> getDescription().getVersion(),
        platform,
        Bukkit.getVersion(),
        getLogger()::info,
        getLogger()::warning,
        line -> Bukkit.getConsoleSender().sendMessage(line)
    );
    // Null when plugin.yml declares no such command; the plugin then runs without it.
    final PluginCommand command = getCommand("dalvovik");
    if (command != null) {
      command.setExecutor(new DalvovikSpigotCommand(this));
    }
    controller.start(new SpigotExecution(this));
    ChatFormat.sendStartupBanner(
        Bukkit.getConsoleSender()::sendMessage,
        getDescription().getVersion(),
        platform
    );
  }

  @Override
  public void onDisable() {
    // Null if onEnable failed before the controller was created.
    if (controller != null) {
      controller.close();
    }
  }

  String statusLine() {
    return controller.statusLine();
  }

  String reloadConnector() {
    return controller.reload();
  }

  private String platformName() {
    // A throwaway instance used only to detect Folia.
    return new FoliaSchedulers(this).isFolia() ? "folia" : "spigot";
  }
}
