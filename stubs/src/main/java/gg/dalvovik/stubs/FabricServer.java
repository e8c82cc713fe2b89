package gg.dalvovik.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for a Fabric Minecraft server (Minecraft, the Fabric loader, Fabric API and Brigadier:
 * a whole host program, not rebuilt here). It reads fabric.mod.json from the mod jar named on its
 * command line, registers the mod with the loader, calls its server entrypoints, fires command
 * registration and SERVER_STARTED, then runs each console line typed on stdin through the
 * server's command manager as the owner-level console; "stop" fires SERVER_STOPPING. The config
 * directory is config/ under the working directory; the other arguments are the names of the
 * online players.
 * Usage: java -cp stubs/target/dalvovik-stubs.jar gg.dalvovik.stubs.FabricServer MOD.jar [PLAYER...]
 */
public final class FabricServer {
    private FabricServer() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FabricServer MOD.jar [PLAYER...]");
            System.exit(2);
        }
        Path jar = Path.of(args[0]);
        JsonObject mod = PluginJar.json(jar, "fabric.mod.json");
        String id = mod.get("id").getAsString();
        String version = mod.get("version").getAsString();
        System.out.println("Starting minecraft server version " + mod.getAsJsonObject("depends").get("minecraft").getAsString()
                + " (stand-in) with " + id + " " + version);
        FabricLoader.getInstance().addMod(id, () -> () -> () -> version);
        MinecraftServer server = new MinecraftServer(Arrays.asList(args).subList(1, args.length));
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, FabricServer.class.getClassLoader());
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
            ((DedicatedServerModInitializer) Class.forName(entrypoint.getAsString(), true, loader)
                    .getDeclaredConstructor().newInstance()).onInitializeServer();
        }
        CommandDispatcher dispatcher = server.getCommands().getDispatcher();
        onServerThread(server, () -> CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null));
        onServerThread(server, () -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server));
        System.out.println("Done! Console commands: say <message>, dalvovik status, dalvovik reload, stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            String commandLine = line;
            onServerThread(server, () -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), commandLine));
        }
        System.out.println("Stopping server");
        onServerThread(server, () -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
        System.exit(0);
    }

    private static void onServerThread(MinecraftServer server, Runnable task) {
        CompletableFuture.runAsync(task, server).join();
    }
}
