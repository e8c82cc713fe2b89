/*
 * Boots a dedicated-server mod. On initialization it makes sure a properties file exists in the
 * loader's config directory. It then builds a ConnectorController around that path with this mod's
 * version, the platform name, the game version and three log sinks, and registers an operator
 * command tree. The controller is started with a Fabric12111Execution once the server has started
 * and closed when the server begins stopping. The command handlers call statusLine and reload on
 * that same controller whether or not it is running, and their replies are split into formatting
 * spans and rebuilt as styled text.
 */
package gg.dalvovik.minecraft.fabric.v12111;

import gg.dalvovik.minecraft.core.ChatFormat;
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
import net.minecraft.class_124;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version-specific Fabric bridge for Minecraft 1.21.11.
 */
public final class DalvovikFabric12111 implements DedicatedServerModInitializer {
    private static final String MINECRAFT_VERSION = "1.21.11";
    private static final Logger LOGGER = LoggerFactory.getLogger("Dalvovik");
    /**
     * Assigned once in onInitializeServer before any callback that reads it is registered, so the
     * command handlers and lifecycle hooks always see the built controller when they fire.
     */
    private ConnectorController controller;

    @Override
    public void onInitializeServer() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve("dalvovik.properties");
        // Runs before the controller is built so that, on first launch, the path it receives
        // already holds the bundled defaults; a failure here is only logged, so construction still
        // goes ahead.
        installDefaultConfig(configPath);
        // The third sink receives chat-formatted lines and strips them with ChatFormat.plain
        // before logging, while the info and warn sinks log their text unchanged.
        controller = new ConnectorController(
                configPath,
                this::version,
                "fabric",
                MINECRAFT_VERSION,
                LOGGER::info,
                LOGGER::warn,
                line -> LOGGER.info(ChatFormat.plain(line)));
        registerCommands();
        // Starting on SERVER_STARTED rather than during initialization hands the executor a
        // running MinecraftServer; the matching stop hook closes the controller while the server
        // is stopping.
        ServerLifecycleEvents.SERVER_STARTED.register(this::startConnector);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::stopConnector);
    }

    private void startConnector(MinecraftServer server) {
        controller.start(new Fabric12111Execution(server));
        LOGGER.info("Dalvovik executor enabled on fabric-{}", MINECRAFT_VERSION);
    }

    private void stopConnector(MinecraftServer server) {
        controller.close();
    }

    private void registerCommands() {
        // Builds "dalvovik" with "status" and "reload" children behind a requires check; each
        // handler sends the controller's returned text to the command source, with false as the
        // second argument, and returns 1.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("dalvovik")
                        .requires(class_2170.method_71774(class_2170.field_31841))
                        .then(class_2170.method_9247("status")
                                .executes(context -> {
                                    context.getSource().method_9226(
                                            () -> message(controller.statusLine()), false);
                                    return 1;
                                }))
                        .then(class_2170.method_9247("reload")
                                .executes(context -> {
                                    context.getSource().method_9226(
                                            () -> message(controller.reload()), false);
                                    return 1;
                                }))));
    }

    /**
     * Prefixes the text with a bracketed "Dalvovik" tag in section-sign codes, lets
     * ChatFormat.spans split the whole string into code and text spans, and appends each span as a
     * literal part to an initially empty line; a span whose code gives null from
     * class_124.method_544 is appended without styling instead of failing.
     */
    private static class_2561 message(String formatted) {
        class_5250 line = class_2561.method_43473();
        for (ChatFormat.Span span : ChatFormat
                .spans("\u00a78[\u00a7dDalvovik\u00a78]\u00a7r " + formatted)) {
            class_124 formatting = class_124.method_544(span.code());
            class_5250 part = class_2561.method_43470(span.text());
            line.method_10852(formatting == null ? part : part.method_27692(formatting));
        }
        return line;
    }

    private void installDefaultConfig(Path configPath) {
        try {
            Files.createDirectories(configPath.getParent());
            // An existing file is never replaced, so edits made by operators survive restarts.
            if (Files.exists(configPath)) {
                return;
            }
            try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                if (input == null) {
                    // Thrown so that a resource left out of the package lands in the same logged
                    // catch as I/O failures.
                    throw new IOException("Bundled config.properties is missing");
                }
                // REPLACE_EXISTING keeps the copy from failing if the file appears between the
                // exists check and this call.
                Files.copy(input, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Logged rather than rethrown, so server initialization continues with whatever file
            // is, or is not, at the path.
            LOGGER.error("Unable to prepare Dalvovik configuration", exception);
        }
    }

    private String version() {
        // Falls back to "development" when no mod container with id "dalvovik" is loaded.
        return FabricLoader.getInstance()
                .getModContainer("dalvovik")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("development");
    }
}
