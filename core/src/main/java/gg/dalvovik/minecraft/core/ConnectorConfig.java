/*
 * Reads a UTF-8 properties file, checks each setting in turn and builds an immutable
 * configuration. The constructor is private, so load is the only way to create one, and any failed
 * check stops it before an object exists.
 */
package gg.dalvovik.minecraft.core;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The settings read from config.properties. */
public final class ConnectorConfig {
    private final URI apiUrl;
    private final String token;
    private final int pollIntervalSeconds;
    private final boolean debug;

    private ConnectorConfig(URI apiUrl, String token, int pollIntervalSeconds, boolean debug) {
        this.apiUrl = apiUrl;
        this.token = token;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.debug = debug;
    }

    /**
     * Throws IOException when the file cannot be read and IllegalArgumentException when a value is
     * invalid; the messages never carry the token.
     */
    public static ConnectorConfig load(Path path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        URI apiUrl;
        try {
            // A missing key defaults to empty text, which has no scheme and is rejected by the
            // check below.
            apiUrl = new URI(properties.getProperty("api-url", "").trim());
        } catch (URISyntaxException exception) {
            // The message leaves out the rejected value.
            throw new IllegalArgumentException("api-url is not a URL");
        }
        // The scheme is matched without regard to case, and a host is required, so inputs like
        // "http:foo" fail.
        if (!("http".equalsIgnoreCase(apiUrl.getScheme()) || "https".equalsIgnoreCase(apiUrl.getScheme()))
                || apiUrl.getHost() == null) {
            throw new IllegalArgumentException("api-url must be an http or https URL");
        }
        String token = properties.getProperty("token", "").trim();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("token must not be blank");
        }
        // Defaults to 10; non-numeric text throws NumberFormatException, which is itself an
        // IllegalArgumentException, and the range 5 to 600 is inclusive.
        int pollIntervalSeconds = Integer.parseInt(properties.getProperty("poll-interval-seconds", "10").trim());
        if (pollIntervalSeconds < 5 || pollIntervalSeconds > 600) {
            throw new IllegalArgumentException("poll-interval-seconds must be between 5 and 600");
        }
        // Only "true", in any case, gives true; values such as "yes" give false.
        boolean debug = Boolean.parseBoolean(properties.getProperty("debug", "false").trim());
        return new ConnectorConfig(apiUrl, token, pollIntervalSeconds, debug);
    }

    public URI apiUrl() {
        return apiUrl;
    }

    public String token() {
        return token;
    }

    public int pollIntervalSeconds() {
        return pollIntervalSeconds;
    }

    public boolean debug() {
        return debug;
    }
}
