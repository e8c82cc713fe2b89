package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's plugin base class; the host calls init before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;

    public final void init(PluginDescriptionFile pluginDescription, File pluginDataFolder) {
        this.description = pluginDescription;
        this.dataFolder = pluginDataFolder;
        this.logger = Logger.getLogger(pluginDescription.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** Only a command that this plugin declares in plugin.yml is found. */
    public final PluginCommand getCommand(String name) {
        // Looks up the name as given; Bukkit lowercases it and, when that fails, retries with the
        // plugin's name and a colon in front.
        PluginCommand command = Bukkit.getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies a resource of the plugin jar into the data folder; an existing file stays unless replace. */
    public final void saveResource(String path, boolean replace) {
        // Backslashes in path are kept, whereas Bukkit turns them into slashes before the lookup.
        try (InputStream input = getClass().getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            File target = new File(dataFolder, path);
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + ": it already exists");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + path + ": " + exception);
        }
    }
}
