/*
 * Loads the connector config from a file and owns the one polling engine built from it. start
 * binds the platform execution, replaces any running engine and starts a fresh one. reload
 * re-reads the file and either starts an engine or hands the new config to the running one.
 * statusLine reports the engine's state for display. Each public method is synchronized, so start,
 * reload, statusLine and close never interleave on the engine and execution fields.
 */
package gg.dalvovik.minecraft.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ConnectorController implements AutoCloseable {
    private final Path configPath;
    private final Supplier<String> executorVersion;
    private final String platform;
    private final String platformVersion;
    private final Consumer<String> infoLogger;
    private final Consumer<String> warningLogger;
    private final EngineFactory engineFactory;
    /**
     * Volatile because logDebug reads it without the lock, from whatever thread the engine logs
     * on.
     */
    private volatile ConnectorConfig activeConfig;
    private PlatformExecution execution;
    private EngineHandle engine;

    public ConnectorController(Path configPath, Supplier<String> executorVersion, String platform,
            String platformVersion, Consumer<String> infoLogger,
            Consumer<String> warningLogger) {
        // With no separate operator log given, operator messages go to the info logger.
        this(configPath, executorVersion, platform, platformVersion, infoLogger, warningLogger, infoLogger);
    }

    public ConnectorController(Path configPath, Supplier<String> executorVersion, String platform,
            String platformVersion, Consumer<String> infoLogger,
            Consumer<String> warningLogger,
            Consumer<String> operatorLog) {
        // The factory calls executorVersion.get() each time an engine is built, so every new
        // engine sees the supplier's current value.
        this(configPath, executorVersion, platform, platformVersion, infoLogger, warningLogger,
                (config, execution, debugLogger) -> new DefaultEngineHandle(config, execution, executorVersion.get(),
                        platform, platformVersion, debugLogger, operatorLog));
    }

    ConnectorController(Path configPath, Supplier<String> executorVersion, String platform,
            String platformVersion, Consumer<String> infoLogger,
            Consumer<String> warningLogger, EngineFactory engineFactory) {
        this.configPath = Objects.requireNonNull(configPath, "configPath");
        this.executorVersion = Objects.requireNonNull(executorVersion, "executorVersion");
        this.platform = Objects.requireNonNull(platform, "platform");
        this.platformVersion = Objects.requireNonNull(platformVersion, "platformVersion");
        // A null info or warning logger becomes a no-op, so later accept calls never need a null
        // check.
        this.infoLogger = infoLogger == null ? ignored -> {
        } : infoLogger;
        this.warningLogger = warningLogger == null ? ignored -> {
        } : warningLogger;
        this.engineFactory = Objects.requireNonNull(engineFactory, "engineFactory");
    }

    public synchronized boolean start(PlatformExecution platformExecution) {
        this.execution = Objects.requireNonNull(platformExecution, "platformExecution");
        // A second start closes the old engine before reading the config. If the config then
        // fails, the method returns false with no engine, statusLine reports STOPPED, and a later
        // reload can create one.
        if (engine != null) {
            engine.close();
            engine = null;
        }
        ConnectorConfig config = loadConfig();
        if (config == null) {
            return false;
        }
        // Set before the engine is built so that debug messages logged during engine start already
        // follow the new config's debug flag.
        activeConfig = config;
        engine = engineFactory.create(config, execution, this::logDebug);
        engine.start();
        return true;
    }

    public synchronized String reload() {
        ConnectorConfig replacement = loadConfig();
        if (replacement == null) {
            // lastConfigError was just set by the failed loadConfig call above, so the message
            // names this exception's class.
            return "§creload rejected: invalid config (§e" + lastConfigError + "§c)";
        }
        // execution is null before the first start and after close; the config is read but nothing
        // is applied.
        if (execution == null) {
            return "§ereload deferred: server is not ready";
        }
        if (engine == null) {
            activeConfig = replacement;
            engine = engineFactory.create(replacement, execution, this::logDebug);
            engine.start();
            return "§aconfiguration loaded; polling started";
        }
        // activeConfig changes only after the engine accepts the replacement.
        // ConnectorEngine.reload also returns true when it parks the config until its current
        // operation ends.
        if (!engine.reload(replacement)) {
            return "§creload rejected: connector is unavailable";
        }
        activeConfig = replacement;
        return "§aconfiguration reloaded";
    }

    public synchronized String statusLine() {
        if (engine == null) {
            // With no engine there is no poll time, so the poll flag is false, and backoff and
            // HTTP status are zero.
            return ChatFormat.statusLine(executorVersion.get(), platform + "-" + platformVersion,
                    ConnectorState.STOPPED.name(), "§c", false, null, 0L, 0);
        }
        ConnectorState state = engine.state();
        long lastPoll = engine.lastPollEpochMillis();
        // A last-poll time of 0 means the engine has not polled yet, which the false flag passes
        // on.
        return ChatFormat.statusLine(executorVersion.get(), platform + "-" + platformVersion, state.name(),
                ChatFormat.stateColor(state), lastPoll != 0, lastPoll, engine.backoffSeconds(), engine.lastHttpStatus());
    }

    @Override
    public synchronized void close() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
        // Clearing execution makes a later reload answer "deferred" until start runs again.
        execution = null;
    }

    /**
     * Each failed load overwrites this before reload reads it, so the initial value never appears
     * in a message.
     */
    private String lastConfigError = IOException.class.getSimpleName();

    /**
     * Only IOException and IllegalArgumentException become a null result plus a warning; any other
     * exception from ConnectorConfig.load reaches the caller.
     */
    private ConnectorConfig loadConfig() {
        try {
            return ConnectorConfig.load(configPath);
        } catch (IOException | IllegalArgumentException exception) {
            lastConfigError = exception.getClass().getSimpleName();
            warningLogger.accept("Dalvovik polling stopped: invalid config ("
                    + lastConfigError + ")");
            return null;
        }
    }

    /**
     * Passed to each engine as its debug logger; messages reach the info logger only while the
     * active config has debug enabled.
     */
    private void logDebug(String message) {
        ConnectorConfig config = activeConfig;
        if (config != null && config.debug()) {
            infoLogger.accept(message);
        }
    }

    /**
     * The package-private constructor takes this factory, so engines other than
     * DefaultEngineHandle can be supplied.
     */
    interface EngineFactory {
        EngineHandle create(ConnectorConfig config, PlatformExecution execution,
                Consumer<String> debugLogger
        );
    }

    interface EngineHandle extends AutoCloseable {
        void start();

        boolean reload(ConnectorConfig config);

        ConnectorState state();

        long lastPollEpochMillis();

        long backoffSeconds();

        int lastHttpStatus();

        @Override
        void close();
    }

    /**
     * Adapts ConnectorEngine to EngineHandle. It builds a new ApiClient from each config, on
     * creation and on every reload, using the versions captured here.
     */
    private static final class DefaultEngineHandle implements EngineHandle {
        private final String executorVersion;
        private final String platform;
        private final String platformVersion;
        private final ConnectorEngine engine;

        private DefaultEngineHandle(ConnectorConfig config, PlatformExecution execution,
                String executorVersion, String platform, String platformVersion,
                Consumer<String> debugLogger,
                Consumer<String> operatorLog) {
            this.executorVersion = executorVersion;
            this.platform = platform;
            this.platformVersion = platformVersion;
            this.engine = new ConnectorEngine(api(config), execution,
                    config.pollIntervalSeconds(), platform, platformVersion,
                    debugLogger, operatorLog);
        }

        private ApiClient api(ConnectorConfig config) {
            return new ApiClient(config, executorVersion, platform, platformVersion);
        }

        @Override
        public void start() {
            engine.start();
        }

        @Override
        public boolean reload(ConnectorConfig config) {
            return engine.reload(api(config), config.pollIntervalSeconds());
        }

        @Override
        public ConnectorState state() {
            return engine.state();
        }

        @Override
        public long lastPollEpochMillis() {
            return engine.lastPollEpochMillis();
        }

        @Override
        public long backoffSeconds() {
            return engine.backoffSeconds();
        }

        @Override
        public int lastHttpStatus() {
            return engine.lastHttpStatus();
        }

        @Override
        public void close() {
            engine.close();
        }
    }
}
