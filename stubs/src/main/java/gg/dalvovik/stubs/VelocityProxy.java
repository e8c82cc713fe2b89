package gg.dalvovik.stubs;

import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Velocity proxy (a whole host program, not rebuilt here). It reads
 * velocity-plugin.json from the plugin jar named on its command line, builds the plugin with
 * Guice (ProxyServer, slf4j Logger, @DataDirectory Path = plugins/ID/), fires
 * ProxyInitializeEvent to its @Subscribe methods, then runs each console line typed on stdin
 * through executeAsync as the console; "shutdown" fires ProxyShutdownEvent. The other arguments
 * are the names of the connected players.
 * Usage: java -cp stubs/target/dalvovik-stubs.jar gg.dalvovik.stubs.VelocityProxy PLUGIN.jar [PLAYER...]
 */
public final class VelocityProxy implements ProxyServer, CommandManager, Scheduler, ConsoleCommandSource {
    private final ExecutorService tasks = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Velocity Task Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Player> players = new ArrayList<>();

    public VelocityProxy(List<String> playerNames) {
        for (String name : playerNames) {
            players.add(() -> name);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: VelocityProxy PLUGIN.jar [PLAYER...]");
            System.exit(2);
        }
        VelocityProxy proxy = new VelocityProxy(Arrays.asList(args).subList(1, args.length));
        System.out.println("Booting Velocity stand-in " + proxy.getVersion().getVersion());
        Object plugin = proxy.load(Path.of(args[0]));
        fire(plugin, new ProxyInitializeEvent());
        System.out.println("Done! Console commands: " + String.join(", ", proxy.commands.keySet()) + ", shutdown");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("shutdown"); line = console.readLine()) {
            if (!proxy.executeAsync(proxy, line).join()) {
                System.out.println("Unknown command: " + line);
            }
        }
        System.out.println("Shutting down the proxy");
        fire(plugin, new ProxyShutdownEvent());
        System.exit(0);
    }

    private Object load(Path jar) throws Exception {
        JsonObject description = PluginJar.json(jar, "velocity-plugin.json");
        String id = description.get("id").getAsString();
        System.out.println("Loading plugin " + id + " " + description.get("version").getAsString());
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Class<?> main = Class.forName(description.get("main").getAsString(), true, loader);
        return Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(main);
    }

    /** Calls each @Subscribe method of the plugin that takes this event. */
    private static void fire(Object plugin, Object event) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("3.4.0-SNAPSHOT");
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return players;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> Set.of(alias);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        }
    }

    /** A command that the source may not use counts as unknown, as on the proxy. */
    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String commandLine) {
        return CompletableFuture.supplyAsync(() -> {
            String[] words = commandLine.trim().split(" +");
            SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            String[] arguments = Arrays.copyOfRange(words, 1, words.length);
            SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
                @Override
                public CommandSource source() {
                    return source;
                }

                @Override
                public String[] arguments() {
                    return arguments;
                }
            };
            if (command == null || !command.hasPermission(invocation)) {
                return false;
            }
            command.execute(invocation);
            return true;
        }, tasks);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return () -> tasks.execute(task);
    }

    /** The console prints messages without their colours. */
    @Override
    public void sendMessage(Component message) {
        System.out.println(LegacyComponentSerializer.legacySection().serialize(message).replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
