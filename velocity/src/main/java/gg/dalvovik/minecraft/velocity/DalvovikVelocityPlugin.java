/*
 * Hooks a connector into the Velocity proxy lifecycle. On initialization it makes sure the data
 * directory holds config.properties, builds a ConnectorController that logs through the proxy
 * logger and writes to its console, registers the dalvovik command, starts the controller and
 * prints a startup banner. On shutdown it closes the controller. The controller field stays null
 * until initialization runs.
 */
package gg.dalvovik.minecraft.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import gg.dalvovik.minecraft.core.ChatFormat;
import gg.dalvovik.minecraft.core.ConnectorController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public final class DalvovikVelocityPlugin {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Assigned in onProxyInitialization; the status and shutdown paths check it for null.
     */
    private ConnectorController controller;
    private Path configPath;

    @Inject
    public DalvovikVelocityPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        configPath = dataDirectory.resolve("config.properties");
        try {
            Files.createDirectories(dataDirectory);
            // The bundled default is copied only when no file exists, so edits to an existing
            // config survive restarts.
            if (!Files.exists(configPath)) {
                try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                    // getResourceAsStream returns null for an absent resource, so this turns that
                    // case into the logged IOException below.
                    if (input == null) throw new IOException("Bundled config.properties is missing");
                    Files.copy(input, configPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException exception) {
            // The failure is only logged, so the controller is still built with configPath.
            logger.error("Unable to prepare Dalvovik configuration", exception);
        }

        // Console lines carry legacy section-sign formatting and are turned into components before
        // sending.
        controller = new ConnectorController(configPath, this::version, "velocity",
                server.getVersion().getVersion(), logger::info, logger::warn,
                line -> server.getConsoleCommandSource().sendMessage(component(line)));
        CommandMeta metadata = server.getCommandManager().metaBuilder("dalvovik").plugin(this).build();
        server.getCommandManager().register(metadata, new DalvovikVelocityCommand(this));
        // Started after the command is registered.
        controller.start(new VelocityExecution(this, server));
        ChatFormat.sendStartupBanner(line -> server.getConsoleCommandSource().sendMessage(component(line)),
                version(), "velocity");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (controller != null) controller.close();
    }

    String statusLine() {
        if (controller == null) {
            // Builds a STOPPED line in red from fixed values.
            return ChatFormat.statusLine(version(), ChatFormat.displayPlatform("velocity"), "STOPPED",
                    "\u00a7c", false, null, 0L, 0);
        }
        return controller.statusLine();
    }

    String reloadConnector() { return controller.reload(); }

    static Component component(String formatted) {
        // legacySection reads formatting codes prefixed with the section sign.
        return LegacyComponentSerializer.legacySection().deserialize(formatted);
    }

    private String version() {
        // The manifest Implementation-Version may be absent, and then "development" is reported.
        return getClass().getPackage().getImplementationVersion() == null
                ? "development" : getClass().getPackage().getImplementationVersion();
    }
}
