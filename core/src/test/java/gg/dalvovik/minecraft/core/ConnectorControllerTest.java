/*
 * Walks the controller's reload answers through each case with a stub engine, checking the
 * operator messages and the status line. The stub factory ignores its arguments and returns a
 * handle whose reload result follows engineAccepts and whose status values are fixed.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorControllerTest {
    /**
     * Only needs to pass config validation, because the stub engine makes no HTTP calls.
     */
    private static final String VALID = "api-url=http://127.0.0.1:9\ntoken=t\n";
    /**
     * Read by the stub's reload; setting it to false makes the controller see the engine turn a
     * replacement down.
     */
    private boolean engineAccepts = true;

    private ConnectorController controller(Path config) {
        return new ConnectorController(config, () -> "1.0.0", "test", "1", null, null,
                (loaded, execution, debugLogger) -> new ConnectorController.EngineHandle() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public boolean reload(ConnectorConfig replacement) {
                        return engineAccepts;
                    }

                    @Override
                    public ConnectorState state() {
                        return ConnectorState.WAITING;
                    }

                    @Override
                    public long lastPollEpochMillis() {
                        return 1234L;
                    }

                    @Override
                    public long backoffSeconds() {
                        return 0;
                    }

                    @Override
                    public int lastHttpStatus() {
                        return 204;
                    }

                    @Override
                    public void close() {
                    }
                });
    }

    @Test
    void reloadAnswersFollowTheConfigAndTheEngine(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config.properties");
        // An empty api-url and token fail validation, and the message names the exception's simple
        // class name.
        Files.writeString(config, "api-url=\ntoken=\n");
        ConnectorController controller = controller(config);
        assertEquals("§creload rejected: invalid config (§eIllegalArgumentException§c)", controller.reload());
        Files.writeString(config, VALID);
        // A valid config given before any start is deferred rather than applied.
        assertEquals("§ereload deferred: server is not ready", controller.reload());

        Files.delete(config);
        // Start fails because the file is gone. Until an engine exists, the status line shows
        // STOPPED, lastPoll never and httpStatus none.
        assertFalse(controller.start(new RecordingExecution()));
        assertEquals("§creload rejected: invalid config (§eNoSuchFileException§c)", controller.reload());
        assertEquals("version=1.0.0 platform=test-1 state=STOPPED lastPoll=never backoff=0 httpStatus=none",
                ChatFormat.plain(controller.statusLine()));
        Files.writeString(config, VALID);
        // After a failed start, a reload with a valid file builds the engine and starts polling.
        // The status line then carries the stub's fixed values: 1234, 0 and 204.
        assertEquals("§aconfiguration loaded; polling started", controller.reload());
        assertEquals("version=1.0.0 platform=test-1 state=WAITING lastPoll=1234 backoff=0 httpStatus=204",
                ChatFormat.plain(controller.statusLine()));
        // Once an engine exists, reload hands the new config to it and reports the engine's
        // answer.
        assertEquals("§aconfiguration reloaded", controller.reload());
        engineAccepts = false;
        assertEquals("§creload rejected: connector is unavailable", controller.reload());

        controller.close();
        // After close, reload is deferred again instead of rebuilding an engine.
        assertEquals("§ereload deferred: server is not ready", controller.reload());
    }
}
