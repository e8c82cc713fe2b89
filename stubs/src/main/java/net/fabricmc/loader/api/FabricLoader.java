package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Fabric loader: the config directory and the loaded mods, by id. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** config/ under the working directory, as on a server. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** The host's part: a mod read from its fabric.mod.json. */
    public void addMod(String id, ModContainer container) {
        mods.put(id, container);
    }
}
