package gg.dalvovik.stubs;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Spigot/Paper server (a whole host program, not rebuilt here); with
 * dalvovik-stubs-folia.jar on the class path it is a Folia server. It loads the plugin jar named
 * on its command line through the jar's plugin.yml, enables it with plugins/NAME/ as data folder,
 * then runs each console line typed on stdin on the server thread as the console: "say", the
 * plugin's commands, and "stop", which disables the plugin. The other arguments are the names of
 * the online players.
 * Usage: java -cp stubs/target/dalvovik-stubs.jar gg.dalvovik.stubs.SpigotServer PLUGIN.jar [PLAYER...]
 */
public final class SpigotServer implements Server, ConsoleCommandSender {
    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final boolean folia;
    private final List<Player> players = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public SpigotServer(List<String> playerNames) {
        folia = isPresent(FOLIA_CLASS);
        for (String name : playerNames) {
            players.add(() -> name);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: SpigotServer PLUGIN.jar [PLAYER...]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        SpigotServer server = new SpigotServer(Arrays.asList(args).subList(1, args.length));
        Bukkit.setServer(server);
        System.out.println("Starting " + (server.folia ? "Folia" : "Spigot/Paper") + " stand-in " + server.getVersion());
        JavaPlugin plugin = server.load(Path.of(args[0]));
        server.serverThread.submit(plugin::onEnable).get();
        System.out.println("Done! Console commands: say <message>, " + String.join(", ", server.commands.keySet()) + ", stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            String commandLine = line;
            server.serverThread.submit(() -> {
                if (!server.dispatchCommand(server, commandLine)) {
                    System.out.println("Unknown command: " + commandLine);
                }
            }).get();
        }
        System.out.println("Stopping the server");
        server.serverThread.submit(plugin::onDisable).get();
        System.exit(0);
    }

    private JavaPlugin load(Path jar) throws Exception {
        Map<String, Object> yml;
        try (JarFile file = new JarFile(jar.toFile()); InputStream input = file.getInputStream(file.getEntry("plugin.yml"))) {
            yml = new Yaml().load(input);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(
                String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        if (folia && !Boolean.TRUE.equals(yml.get("folia-supported"))) {
            throw new IllegalStateException(description.getName() + " is not marked folia-supported");
        }
        System.out.println("Loading " + description.getName() + " v" + description.getVersion());
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File("plugins", description.getName()));
        @SuppressWarnings("unchecked")
        Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        for (String name : declared.keySet()) {
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin));
        }
        return plugin;
    }

    @Override
    public String getVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    /** Folia has no Bukkit scheduler: plugins must use the region schedulers. */
    @Override
    public BukkitScheduler getScheduler() {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        }
        return new BukkitScheduler() {
            @Override
            public void runTask(org.bukkit.plugin.Plugin plugin, Runnable task) {
                serverThread.execute(task);
            }

            @Override
            public void runTaskAsynchronously(org.bukkit.plugin.Plugin plugin, Runnable task) {
                ForkJoinPool.commonPool().execute(task);
            }
        };
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler(serverThread);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players;
    }

    /** As on a real server, commands run on the server thread only. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!Thread.currentThread().getName().equals("Server thread")) {
            throw new IllegalStateException("command dispatched off the server thread: " + commandLine);
        }
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("say")) {
            System.out.println("[Server] " + String.join(" ", args));
            return true;
        }
        PluginCommand command = commands.get(label);
        return command != null && command.execute(sender, label, args);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The console prints messages without their colour codes. */
    @Override
    public void sendMessage(String message) {
        System.out.println(message.replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    private static boolean isPresent(String className) {
        try {
            Class.forName(className, false, SpigotServer.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
