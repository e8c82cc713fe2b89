/*
 * Writes config files into a temporary directory, then checks the parsed values, the defaults and
 * the inputs that must throw.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorConfigTest {
    @TempDir
    Path dir;

    private ConnectorConfig load(String text) throws IOException {
        Path file = dir.resolve("config.properties");
        Files.writeString(file, text);
        return ConnectorConfig.load(file);
    }

    @Test
    void loadsValuesAndDefaults() throws IOException {
        // The token is trimmed, an omitted poll interval defaults to 10 seconds, and an omitted
        // debug flag defaults to false.
        ConnectorConfig config = load("api-url=https://queue.example/api\ntoken= secret \n");
        assertEquals("secret", config.token());
        assertEquals(10, config.pollIntervalSeconds());
        assertEquals(false, config.debug());
        // This config sets the poll interval to 600, the accepted upper bound, and debug=true is
        // read as true.
        assertTrue(load("api-url=http://localhost\ntoken=t\npoll-interval-seconds=600\ndebug=true\n").debug());
    }

    @Test
    void rejectsMissingFileAndBadValues() {
        // A missing file throws IOException. Each bad value below throws IllegalArgumentException:
        // a blank token, a non-http scheme, an unparsable or empty URL, and intervals of 4 and
        // 601, just outside the accepted range.
        assertThrows(IOException.class, () -> ConnectorConfig.load(dir.resolve("absent.properties")));
        assertThrows(IllegalArgumentException.class, () -> load("api-url=http://localhost\ntoken=  \n"));
        assertThrows(IllegalArgumentException.class, () -> load("api-url=ftp://localhost\ntoken=t\n"));
        assertThrows(IllegalArgumentException.class, () -> load("api-url=not a url\ntoken=t\n"));
        assertThrows(IllegalArgumentException.class, () -> load("api-url=\ntoken=t\n"));
        assertThrows(IllegalArgumentException.class,
                () -> load("api-url=http://localhost\ntoken=t\npoll-interval-seconds=4\n"));
        assertThrows(IllegalArgumentException.class,
                () -> load("api-url=http://localhost\ntoken=t\npoll-interval-seconds=601\n"));
    }

    @Test
    void bundledDefaultIsReportedInvalid() throws IOException {
        Path file = dir.resolve("bundled.properties");
        // Copies the config.properties resource from the classpath, which the test expects to fail
        // validation as shipped.
        Files.copy(getClass().getClassLoader().getResourceAsStream("config.properties"), file);
        assertThrows(IllegalArgumentException.class, () -> ConnectorConfig.load(file));
    }
}
