package gg.dalvovik.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarFile;

/** Reads a plugin's or mod's JSON descriptor from its jar, as the hosts do. */
final class PluginJar {
    private PluginJar() {
    }

    static JsonObject json(Path jar, String entry) throws IOException {
        try (JarFile file = new JarFile(jar.toFile());
                InputStreamReader reader = new InputStreamReader(file.getInputStream(file.getEntry(entry)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
