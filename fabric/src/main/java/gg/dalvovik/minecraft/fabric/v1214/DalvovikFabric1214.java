/*
 * Server entrypoint that, at mod initialization, makes sure a properties file exists in the Fabric
 * config directory, builds a ConnectorController around it, registers the dalvovik command tree
 * and hooks server start and stop. The controller field is the state they share: it is assigned in
 * onInitializeServer, and the command handlers and lifecycle callbacks all run later and read it.
 * On SERVER_STARTED the controller is started with a Fabric1214Execution over the running server,
 * and on SERVER_STOPPING it is closed.
 */
package gg.dalvovik.minecraft.fabric.v1214;

import gg.dalvovik.minecraft.core.ConnectorController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric 1.21.4 server entrypoint for Dalvovik. */
public final class DalvovikFabric1214 implements DedicatedServerModInitializer {
    private static final String MINECRAFT_VERSION = "1.21.4";
    private static final Logger LOGGER = LoggerFactory.getLogger("Dalvovik");
    /**
     * Null until onInitializeServer runs. It is assigned only there, before any command or
     * lifecycle callback can fire.
     */
    private ConnectorController controller;

    /** Prepares Fabric configuration, controller, commands, and lifecycle hooks. */
    @Override
    public void onInitializeServer() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve("dalvovik.properties");
        // Runs before the controller is built, so a fresh install has the bundled defaults at
        // configPath. An I/O failure is only logged, and initialization continues with whatever
        // file is or isn't there.
        installDefaultConfig(configPath);
        // The version is passed as a method reference, so the mod container lookup happens each
        // time the controller calls it, not here. LOGGER's info and warn serve as the controller's
        // two log sinks.
        controller = new ConnectorController(configPath, this::version, "fabric", MINECRAFT_VERSION, LOGGER::info, LOGGER::warn);
        registerCommands();
        ServerLifecycleEvents.SERVER_STARTED.register(this::startConnector);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::stopConnector);
    }

    /** Starts Dalvovik once the dedicated server has started. */
    private void startConnector(MinecraftServer server) {
        controller.start(new Fabric1214Execution(server));
        LOGGER.info("Dalvovik executor enabled on fabric-{}", MINECRAFT_VERSION);
    }

    /** Closes Dalvovik during server shutdown. */
    private void stopConnector(MinecraftServer server) {
        controller.close();
    }

    /** Registers the operator administration command. */
    private void registerCommands() {
        // The requires predicate sits on the root literal, so both the status and reload
        // subcommands inherit it. Each one sends the controller's returned text, prefixed with
        // "[Dalvovik] ", back to the source and returns 1.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("dalvovik").requires(source -> source.method_9259(4))
                .then(class_2170.method_9247("status").executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("[Dalvovik] " + controller.statusLine()), false);
                    return 1;
                }))
                .then(class_2170.method_9247("reload").executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("[Dalvovik] " + controller.reload()), false);
                    return 1;
                }))));
    }

    /** Copies the bundled default configuration into the mod config directory if none exists. */
    private void installDefaultConfig(Path configPath) {
        try {
            // The parent directory is created first so the copy below has somewhere to write, even
            // on a first run.
            Files.createDirectories(configPath.getParent());
            // An existing file is never overwritten, so operator edits survive restarts.
            if (Files.exists(configPath)) {
                return;
            }
            try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                if (input == null) {
                    // The missing resource is turned into an IOException so it reaches the same
                    // log-and-continue handler as a failed copy.
                    throw new IOException("Bundled config.properties is missing");
                }
                Files.copy(input, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            LOGGER.error("Unable to prepare Dalvovik configuration", exception);
        }
    }

    /** Returns the installed Fabric mod version, or "development" if the mod container is absent. */
    private String version() {
        // The version falls back to "development" when no mod container with id "dalvovik" is
        // loaded.
        return FabricLoader.getInstance().getModContainer("dalvovik")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("development");
    }
}
