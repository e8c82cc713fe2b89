/*
 * Boots the connector on a Fabric dedicated server. At initialization it makes sure
 * dalvovik.properties exists in the Fabric config directory, builds one ConnectorController bound
 * to that path and the logger, and registers the /dalvovik command. That controller is started
 * with a server-thread execution adapter once the server has started, and closed when the server
 * begins stopping.
 */
package gg.dalvovik.minecraft.fabric.v261;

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
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric dedicated-server entrypoint for Minecraft 26.1. */
public final class DalvovikFabric261 implements DedicatedServerModInitializer {
    private static final String MINECRAFT_VERSION = "26.1";
    private static final Logger LOGGER = LoggerFactory.getLogger("Dalvovik");

    /**
     * Assigned in onInitializeServer before any command or lifecycle callback is registered, so
     * those callbacks never see it null.
     */
    private ConnectorController controller;

    @Override
    public void onInitializeServer() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve("dalvovik.properties");
        installDefaultConfig(configPath);
        // this::version is passed as a reference, so the mod version is looked up whenever the
        // controller asks for it. The last callback runs lines through ChatFormat.plain before
        // logging them at info level.
        controller = new ConnectorController(configPath, this::version, "fabric", MINECRAFT_VERSION,
                LOGGER::info, LOGGER::warn, line -> LOGGER.info(ChatFormat.plain(line)));
        registerCommands();
        // Start waits for SERVER_STARTED because the execution adapter needs the live
        // MinecraftServer instance, which only these callbacks receive.
        ServerLifecycleEvents.SERVER_STARTED.register(this::startConnector);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::stopConnector);
    }

    private void startConnector(MinecraftServer server) {
        controller.start(new Fabric261Execution(server));
        LOGGER.info("Dalvovik executor enabled on fabric-{}", MINECRAFT_VERSION);
    }

    private void stopConnector(MinecraftServer server) {
        controller.close();
    }

    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Only owner-level permission can run /dalvovik.
            dispatcher.register(Commands.literal("dalvovik")
                    .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                    .then(Commands.literal("status")
                            .executes(context -> {
                                // The reply component is built lazily inside the supplier. Passing
                                // false keeps the reply from being broadcast to other operators,
                                // and returning 1 reports one success to Brigadier.
                                context.getSource().sendSuccess(() -> message(controller.statusLine()), false);
                                return 1;
                            }))
                    .then(Commands.literal("reload")
                            .executes(context -> {
                                context.getSource().sendSuccess(() -> message(controller.reload()), false);
                                return 1;
                            })));
        });
    }

    private static Component message(String formatted) {
        MutableComponent line = Component.empty();
        // Prepends a tag written with section-sign formatting codes, splits the text into spans,
        // and maps each span's code to a ChatFormatting. A span with an unknown code keeps its
        // text unstyled instead of failing.
        for (ChatFormat.Span span : ChatFormat.spans("\u00A78[\u00A7dDalvovik\u00A78]\u00A7r " + formatted)) {
            ChatFormatting formatting = ChatFormatting.getByCode(span.code());
            MutableComponent part = Component.literal(span.text());
            line.append(formatting == null ? part : part.withStyle(formatting));
        }
        return line;
    }

    private void installDefaultConfig(Path configPath) {
        try {
            // Parent directories are created first so the copy has a destination. An existing file
            // is left untouched, so operator edits survive restarts.
            Files.createDirectories(configPath.getParent());
            if (Files.exists(configPath)) {
                return;
            }
            try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.properties")) {
                if (input == null) {
                    throw new IOException("Bundled config.properties is missing");
                }
                Files.copy(input, configPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are only logged, so initialization continues and the controller is still
            // built with the same path.
            LOGGER.error("Unable to prepare Dalvovik configuration", exception);
        }
    }

    private String version() {
        // Falls back to "development" when no mod container with id "dalvovik" is loaded.
        return FabricLoader.getInstance().getModContainer("dalvovik")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("development");
    }
}
