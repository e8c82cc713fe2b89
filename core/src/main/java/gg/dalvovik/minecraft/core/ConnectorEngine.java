package gg.dalvovik.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class ConnectorEngine implements AutoCloseable {
    private static final int MAX_IDENTIFIERS = 4096;
    private static final long[] BACKOFF_DELAYS_SECONDS = {5, 10, 30, 60};
    private static final String UNEXPECTED_ERROR = "UNEXPECTED_ERROR";

    private final PlatformExecution platform;
    private final ScheduledExecutorService worker;
    private final LongSupplier clock;
    private final Consumer<String> logger;
    private final Consumer<String> operatorLog;
    private final String platformName;
    private final String platformVersion;
    private volatile ConnectorState state = ConnectorState.STOPPED;
    private volatile long lastPollEpochMillis;
    private volatile int lastHttpStatus;
    private volatile boolean closed;
    private CommandApi api;
    private int pollIntervalSeconds;
    private boolean started;
    private PendingCallback pendingCallback;
    private PendingReload pendingReload;
    private ScheduledFuture<?> scheduled;
    private long scheduledGeneration;
    private boolean scheduledRunning;
    private int backoffAttempt;
    private volatile long currentBackoffSeconds;
    private boolean apiUnavailable;

    public ConnectorEngine(
            ApiClient api,
            PlatformExecution platform,
            int pollIntervalSeconds,
            String platformName,
            String platformVersion,
            Consumer<String> logger) {
        this(api,
                platform,
                pollIntervalSeconds,
                Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory()),
                System::currentTimeMillis,
                logger,
                ignored -> { },
                platformName,
                platformVersion);
    }

    public ConnectorEngine(
            ApiClient api,
            PlatformExecution platform,
            int pollIntervalSeconds,
            String platformName,
            String platformVersion,
            Consumer<String> logger,
            Consumer<String> operatorLog) {
        this(api,
                platform,
                pollIntervalSeconds,
                Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory()),
                System::currentTimeMillis,
                logger,
                operatorLog,
                platformName,
                platformVersion);
    }

    ConnectorEngine(CommandApi api,
                    PlatformExecution platform,
                    int pollIntervalSeconds,
                    ScheduledExecutorService worker,
                    LongSupplier clock,
                    Consumer<String> logger) {
        this(api, platform, pollIntervalSeconds, worker, clock, logger, ignored -> { }, "test", "test");
    }

    ConnectorEngine(CommandApi api,
                    PlatformExecution platform,
                    int pollIntervalSeconds,
                    ScheduledExecutorService worker,
                    LongSupplier clock,
                    Consumer<String> logger,
                    Consumer<String> operatorLog) {
        this(api, platform, pollIntervalSeconds, worker, clock, logger, operatorLog, "test", "test");
    }

    private ConnectorEngine(CommandApi api,
                            PlatformExecution platform,
                            int pollIntervalSeconds,
                            ScheduledExecutorService worker,
                            LongSupplier clock,
                            Consumer<String> logger,
                            Consumer<String> operatorLog,
                            String platformName,
                            String platformVersion) {
        if (pollIntervalSeconds < 5 || pollIntervalSeconds > 600) {
            throw new IllegalArgumentException("pollIntervalSeconds must be between 5 and 600");
        }
        this.api = api;
        this.platform = platform;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.worker = worker;
        this.clock = clock;
        this.logger = logger == null ? ignored -> { } : logger;
        this.operatorLog = operatorLog == null ? ignored -> { } : operatorLog;
        this.platformName = platformName;
        this.platformVersion = platformVersion;
    }

    public synchronized void start() {
        if (started || closed) return;
        started = true;
        schedule(this::pull, 0);
    }

    public boolean reload(ApiClient replacement, int replacementPollIntervalSeconds) {
        return reload((CommandApi) replacement, replacementPollIntervalSeconds);
    }

    synchronized boolean reload(CommandApi replacement, int replacementPollIntervalSeconds) {
        if (closed || replacement == null
                || replacementPollIntervalSeconds < 5 || replacementPollIntervalSeconds > 600) {
            return false;
        }
        if (state == ConnectorState.PULLING
                || state == ConnectorState.DISPATCHING
                || state == ConnectorState.CALLBACK
                || scheduledRunning) {
            pendingReload = new PendingReload(replacement, replacementPollIntervalSeconds);
            return true;
        }
        applyReload(new PendingReload(replacement, replacementPollIntervalSeconds));
        pendingReload = null;
        if (pendingCallback != null) {
            pendingCallback = pendingCallback.withApi(replacement);
        }
        scheduledGeneration++;
        if (scheduled != null) scheduled.cancel(false);
        schedule(pendingCallback == null ? this::pull : this::sendPendingCallback, 0);
        return true;
    }

    public ConnectorState state() {
        return state;
    }

    public long lastPollEpochMillis() {
        return lastPollEpochMillis;
    }

    public int lastHttpStatus() {
        return lastHttpStatus;
    }

    public long backoffSeconds() {
        return currentBackoffSeconds;
    }

    private void pull() {
        synchronized (this) {
            if (closed) return;
            state = ConnectorState.PULLING;
            lastPollEpochMillis = clock.getAsLong();
        }
        final CompletionStage<Collection<String>> identifiers;
        try {
            identifiers = platform.onlineIdentifiers();
        } catch (RuntimeException exception) {
            retryPull(exception);
            return;
        }
        if (identifiers == null) {
            retryPull(new IllegalStateException("platform returned no identifier stage"));
            return;
        }
        identifiers.whenCompleteAsync((values, failure) -> {
            if (failure != null) {
                retryPull(failure);
                return;
            }
            performPull(normalizeIdentifiers(values));
        }, worker);
    }

    private void performPull(Set<String> identifiers) {
        final CommandApi operationApi;
        synchronized (this) {
            if (closed) return;
            operationApi = api;
        }
        try {
            ProtocolOutcome<ProtocolModels.PulledCommand> outcome = operationApi.pull(identifiers);
            if (closed) return;
            recordHttp(outcome, null);
            handlePullOutcome(outcome, operationApi);
        } catch (RuntimeException exception) {
            announceApiUnavailable(0, UNEXPECTED_ERROR);
            retryPull(exception);
        }
    }

    private void handlePullOutcome(ProtocolOutcome<ProtocolModels.PulledCommand> outcome, CommandApi operationApi) {
        if (outcome.type() == ProtocolOutcome.Type.FAILURE) {
            announceApiUnavailable(outcome.httpStatus(), outcome.failureCategory());
            retryPull(null);
            return;
        }
        announceApiRestored();
        if (outcome.type() == ProtocolOutcome.Type.COMMAND) {
            resetBackoff();
            ProtocolModels.PulledCommand command = outcome.body();
            String normalized = normalizeCommand(command.command());
            if (normalized == null) {
                synchronized (this) {
                    if (closed) return;
                    pendingCallback = PendingCallback.failed(
                            command.id(), "INVALID_COMMAND", operationApi, command.command());
                    announceRejected(pendingCallback);
                }
                sendPendingCallback();
                return;
            }
            dispatch(command.id(), normalized, operationApi);
            return;
        }
        if (outcome.type() == ProtocolOutcome.Type.IDLE) {
            synchronized (this) {
                if (closed) return;
                resetBackoff();
                state = ConnectorState.WAITING;
                applyPendingReload();
                schedule(this::pull, pollIntervalSeconds);
            }
            return;
        }
        synchronized (this) {
            applyPendingReload();
            schedule(this::pull, 0);
        }
    }

    private void dispatch(long queueId, String command, CommandApi operationApi) {
        CompletionStage<DispatchResult> result;
        try {
            synchronized (this) {
                if (closed) return;
                state = ConnectorState.DISPATCHING;
                result = platform.dispatchConsoleCommand(command);
            }
        } catch (RuntimeException exception) {
            pendingCallback = PendingCallback.failed(
                    queueId, "DISPATCH_FAILED", operationApi, command);
            announceRejected(pendingCallback);
            sendPendingCallback();
            return;
        }
        if (result == null) {
            pendingCallback = PendingCallback.failed(
                    queueId, "DISPATCH_FAILED", operationApi, command);
            announceRejected(pendingCallback);
            sendPendingCallback();
            return;
        }
        result.whenCompleteAsync((dispatchResult, failure) -> {
            if (failure != null || dispatchResult == null || !dispatchResult.isAccepted()) {
                String reason = dispatchResult == null
                        ? "DISPATCH_FAILED" : dispatchResult.reason();
                pendingCallback = PendingCallback.failed(queueId, reason, operationApi, command);
                announceRejected(pendingCallback);
            } else {
                pendingCallback = PendingCallback.done(queueId, operationApi, command);
                operatorLog.accept(ChatFormat.executedCommand(queueId, command));
            }
            sendPendingCallback();
        }, worker);
    }

    private void sendPendingCallback() {
        final PendingCallback callback;
        synchronized (this) {
            if (closed || pendingCallback == null) return;
            state = ConnectorState.CALLBACK;
            callback = pendingCallback;
        }
        try {
            ProtocolOutcome<Void> outcome = callback.done
                    ? callback.api.done(callback.queueId)
                    : callback.api.fail(callback.queueId, callback.reason);
            recordHttp(outcome, callback.queueId);
            handleCallbackOutcome(outcome);
        } catch (RuntimeException exception) {
            retryCallback(0, UNEXPECTED_ERROR, exception);
        }
    }

    private synchronized void handleCallbackOutcome(ProtocolOutcome<Void> outcome) {
        if (outcome.type() == ProtocolOutcome.Type.FAILURE) {
            retryCallback(outcome.httpStatus(), outcome.failureCategory(), null);
            return;
        }
        announceApiRestored();
        if (outcome.type() == ProtocolOutcome.Type.ACKNOWLEDGED) {
            PendingCallback completed = pendingCallback;
            resetBackoff();
            pendingCallback = null;
            if (completed != null) {
                operatorLog.accept(ChatFormat.processedCommand(
                        completed.queueId, completed.command));
            }
            applyPendingReload();
            state = ConnectorState.WAITING;
            schedule(this::pull, 0);
            return;
        }
        pendingCallback = null;
        applyPendingReload();
        state = ConnectorState.WAITING;
        schedule(this::pull, 0);
    }

    private synchronized void retryCallback(
            int httpStatus, String failureCategory, Throwable failure) {
        if (closed) return;
        announceApiUnavailable(httpStatus, failureCategory);
        if (resumePendingCallbackWithReload()) return;
        retry(this::sendPendingCallback, failure);
    }

    private synchronized void retry(Runnable operation, Throwable failure) {
        if (closed) return;
        if (failure != null) {
            logger.accept(SafeLog.failure("http", failure, platformName, platformVersion));
        }
        state = ConnectorState.BACKOFF;
        schedule(operation, nextBackoffSeconds());
    }

    private synchronized void retryPull(Throwable failure) {
        if (pendingReload != null) {
            applyPendingReload();
            state = ConnectorState.WAITING;
            schedule(this::pull, 0);
            return;
        }
        retry(this::pull, failure);
    }

    private void announceRejected(PendingCallback callback) {
        operatorLog.accept(ChatFormat.rejectedCommand(
                callback.queueId, callback.command, callback.reason));
    }

    private synchronized void announceApiUnavailable(int httpStatus, String failureCategory) {
        if (apiUnavailable || closed) return;
        apiUnavailable = true;
        operatorLog.accept(ChatFormat.apiUnavailable(httpStatus, failureCategory));
    }

    private synchronized void announceApiRestored() {
        if (!apiUnavailable || closed) return;
        apiUnavailable = false;
        operatorLog.accept(ChatFormat.apiRestored());
    }

    private boolean resumePendingCallbackWithReload() {
        if (pendingReload == null || pendingCallback == null) return false;
        applyPendingReload();
        pendingCallback = pendingCallback.withApi(api);
        state = ConnectorState.CALLBACK;
        schedule(this::sendPendingCallback, 0);
        return true;
    }

    private void applyPendingReload() {
        if (pendingReload == null) return;
        applyReload(pendingReload);
        pendingReload = null;
    }

    private void applyReload(PendingReload replacement) {
        api = replacement.api;
        pollIntervalSeconds = replacement.pollIntervalSeconds;
        resetBackoff();
    }

    private void recordHttp(ProtocolOutcome<?> outcome, Long queueId) {
        int status = outcome.httpStatus();
        if (status == 0) {
            if (outcome.failureCategory() != null) {
                logger.accept(SafeLog.failure(
                        outcome.operation().name().toLowerCase(Locale.ROOT),
                        outcome.failureCategory(),
                        platformName,
                        platformVersion));
            }
            return;
        }
        lastHttpStatus = status;
        logger.accept(SafeLog.http(
                outcome.operation().name().toLowerCase(Locale.ROOT),
                status,
                outcome.durationMillis(),
                queueId,
                outcome.type().name(),
                platformName,
                platformVersion));
    }

    private synchronized void schedule(Runnable operation, long delaySeconds) {
        if (closed) return;
        final long generation = ++scheduledGeneration;
        scheduled = worker.schedule(
                () -> runScheduled(generation, operation), delaySeconds, TimeUnit.SECONDS);
    }

    private void runScheduled(long generation, Runnable operation) {
        synchronized (this) {
            if (closed || generation != scheduledGeneration) return;
            scheduledRunning = true;
        }
        try {
            operation.run();
        } finally {
            synchronized (this) {
                scheduledRunning = false;
                if (!closed && pendingReload != null
                        && state == ConnectorState.WAITING
                        && pendingCallback == null) {
                    applyPendingReload();
                    schedule(this::pull, 0);
                }
            }
        }
    }

    private long nextBackoffSeconds() {
        int index = Math.min(backoffAttempt, BACKOFF_DELAYS_SECONDS.length - 1);
        currentBackoffSeconds = BACKOFF_DELAYS_SECONDS[index];
        if (backoffAttempt < BACKOFF_DELAYS_SECONDS.length - 1) backoffAttempt++;
        return currentBackoffSeconds;
    }

    private void resetBackoff() {
        backoffAttempt = 0;
        currentBackoffSeconds = 0;
    }

    private static Set<String> normalizeIdentifiers(Collection<String> values) {
        if (values == null || values.isEmpty()) return new LinkedHashSet<>();
        Map<String, String> normalized = new LinkedHashMap<>();
        for (String raw : values) {
            if (raw == null) continue;
            String value = raw.trim();
            if (value.isEmpty()) continue;
            String key = value.toLowerCase(Locale.ROOT);
            if (normalized.containsKey(key)) continue;
            normalized.put(key, value);
            if (normalized.size() == MAX_IDENTIFIERS) break;
        }
        return new LinkedHashSet<>(normalized.values());
    }

    private static String normalizeCommand(String raw) {
        if (raw == null) return null;
        String command = raw.trim();
        if (command.startsWith("/")) command = command.substring(1).trim();
        if (command.isEmpty() || command.indexOf('\u0000') >= 0
                || command.indexOf('\r') >= 0 || command.indexOf('\n') >= 0) {
            return null;
        }
        return command;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        scheduledGeneration++;
        state = ConnectorState.SHUTDOWN;
        if (scheduled != null) scheduled.cancel(false);
        worker.shutdownNow();
    }

    private static final class PendingCallback {
        private final long queueId;
        private final boolean done;
        private final String reason;
        private final CommandApi api;
        private final String command;

        private PendingCallback(
                long queueId, boolean done, String reason, CommandApi api, String command) {
            this.queueId = queueId;
            this.done = done;
            this.reason = reason;
            this.api = api;
            this.command = command;
        }

        private static PendingCallback done(long queueId, CommandApi api, String command) {
            return new PendingCallback(queueId, true, null, api, command);
        }

        private static PendingCallback failed(
                long queueId, String reason, CommandApi api, String command) {
            return new PendingCallback(
                    queueId, false, DispatchResult.failed(reason).reason(), api, command);
        }

        private PendingCallback withApi(CommandApi replacement) {
            return new PendingCallback(queueId, done, reason, replacement, command);
        }
    }

    private static final class PendingReload {
        private final CommandApi api;
        private final int pollIntervalSeconds;

        private PendingReload(CommandApi api, int pollIntervalSeconds) {
            this.api = api;
            this.pollIntervalSeconds = pollIntervalSeconds;
        }
    }

    private static final class WorkerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "dalvovik-command-worker");
            thread.setDaemon(true);
            return thread;
        }
    }
}
