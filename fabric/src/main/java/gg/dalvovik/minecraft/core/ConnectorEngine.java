/*
 * Runs a poll loop against a remote command queue on one scheduled worker thread. Each cycle asks
 * the platform for online identifiers, pulls one command, runs it on the console, then reports
 * done or fail for that command before pulling again. Network failures back off and retry, and
 * HTTP outcomes not handled by name stop the loop. A reload that arrives mid-cycle is parked and
 * applied at the next safe point. Scheduled tasks carry a generation number, so bumping the
 * counter turns any already-queued task into a no-op.
 */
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
    /**
     * Retry delays by attempt: 5, 10, 30, then 60 seconds for every later attempt until
     * resetBackoff.
     */
    private static final long[] BACKOFF_DELAYS_SECONDS = {5, 10, 30, 60};

    private final PlatformExecution platform;
    private final ScheduledExecutorService worker;
    private final LongSupplier clock;
    private final Consumer<String> logger;
    private final Consumer<String> operatorLog;
    private final String platformName;
    private final String platformVersion;
    /**
     * The volatile fields are read by the status getters without taking the lock.
     */
    private volatile ConnectorState state = ConnectorState.STOPPED;
    private volatile long lastPollEpochMillis;
    private volatile int lastHttpStatus;
    private volatile boolean closed;
    private CommandApi api;
    private int pollIntervalSeconds;
    private boolean started;
    /**
     * At most one command's report is outstanding. It survives a stop so that a later reload can
     * resend it.
     */
    private PendingCallback pendingCallback;
    /**
     * A replacement api and interval held until the current pull, dispatch or callback finishes.
     */
    private PendingReload pendingReload;
    private ScheduledFuture<?> scheduled;
    /**
     * Incremented by every schedule, reload and close. runScheduled skips any task whose captured
     * value no longer matches.
     */
    private long scheduledGeneration;
    /**
     * True while a scheduled operation is running; reload checks it to decide whether to park.
     */
    private boolean scheduledRunning;
    private int backoffAttempt;
    private volatile long currentBackoffSeconds;

    /**
     * Public constructors each create a private single-thread executor with a daemon worker and
     * use wall-clock time.
     */
    public ConnectorEngine(ApiClient api, PlatformExecution platform,
            int pollIntervalSeconds, String platformName, String platformVersion,
            Consumer<String> logger) {
        this(api, platform, pollIntervalSeconds,
                Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory()),
                System::currentTimeMillis, logger, ignored -> {
                },
                platformName, platformVersion);
    }

    public ConnectorEngine(ApiClient api, PlatformExecution platform,
            int pollIntervalSeconds, String platformName, String platformVersion,
            Consumer<String> logger,
            Consumer<String> operatorLog) {
        this(api, platform, pollIntervalSeconds,
                Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory()),
                System::currentTimeMillis, logger, operatorLog,
                platformName, platformVersion);
    }

    /**
     * The package-private constructors accept an executor and clock and label the platform "test"
     * in log lines.
     */
    ConnectorEngine(CommandApi api, PlatformExecution platform, int pollIntervalSeconds,
            ScheduledExecutorService worker, LongSupplier clock,
            Consumer<String> logger) {
        this(api, platform, pollIntervalSeconds, worker, clock, logger, ignored -> {
        }, "test", "test");
    }

    ConnectorEngine(CommandApi api, PlatformExecution platform, int pollIntervalSeconds,
            ScheduledExecutorService worker, LongSupplier clock,
            Consumer<String> logger,
            Consumer<String> operatorLog) {
        this(api, platform, pollIntervalSeconds, worker, clock, logger, operatorLog,
                "test", "test");
    }

    private ConnectorEngine(CommandApi api, PlatformExecution platform,
            int pollIntervalSeconds, ScheduledExecutorService worker, LongSupplier clock,
            Consumer<String> logger,
            Consumer<String> operatorLog,
            String platformName, String platformVersion) {
        // Accepts 5 to 600 inclusive, the same range reload enforces.
        if (pollIntervalSeconds < 5 || pollIntervalSeconds > 600) {
            throw new IllegalArgumentException("pollIntervalSeconds must be between 5 and 600");
        }
        this.api = api;
        this.platform = platform;
        this.pollIntervalSeconds = pollIntervalSeconds;
        this.worker = worker;
        this.clock = clock;
        this.logger = logger == null ? ignored -> {
        } : logger;
        this.operatorLog = operatorLog == null ? ignored -> {
        } : operatorLog;
        this.platformName = platformName;
        this.platformVersion = platformVersion;
    }

    public synchronized void start() {
        // Runs at most once: a repeated start, or a start after close, does nothing.
        if (started || closed) {
            return;
        }
        started = true;
        schedule(this::pull, 0);
    }

    public boolean reload(ApiClient replacement, int replacementPollIntervalSeconds) {
        return reload((CommandApi) replacement, replacementPollIntervalSeconds);
    }

    synchronized boolean reload(CommandApi replacement, int replacementPollIntervalSeconds) {
        // A rejected replacement returns false and leaves the current api and interval untouched.
        if (closed
                || replacement == null
                || replacementPollIntervalSeconds < 5
                || replacementPollIntervalSeconds > 600) {
            return false;
        }
        // Mid-operation, swapping the api would split a pull from its callback. The replacement is
        // parked, true is returned, and a later outcome handler or runScheduled applies it.
        if (state == ConnectorState.PULLING
                || state == ConnectorState.DISPATCHING
                || state == ConnectorState.CALLBACK
                || scheduledRunning) {
            pendingReload = new PendingReload(replacement, replacementPollIntervalSeconds);
            return true;
        }

        // Idle here means WAITING, BACKOFF or STOPPED with nothing running. The new config applies
        // now, its backoff is reset, and any unsent report is rebound to the new api.
        applyReload(new PendingReload(replacement, replacementPollIntervalSeconds));
        pendingReload = null;
        if (pendingCallback != null) {
            pendingCallback = pendingCallback.withApi(replacement);
        }
        // The bump, plus the cancel, makes a queued pull or retry a no-op even if it is already
        // due. The new task is scheduled with delay 0, so a 60-second backoff ends immediately.
        scheduledGeneration++;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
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

    /**
     * Only the state change and timestamp are locked; the platform call and HTTP request run
     * unlocked so status reads are not blocked.
     */
    private void pull() {
        synchronized (this) {
            if (closed) {
                return;
            }
            state = ConnectorState.PULLING;
            lastPollEpochMillis = clock.getAsLong();
        }
        CompletionStage<Collection<String>> identifiers;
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
        // The continuation runs on the worker even if the stage completes on a platform thread, so
        // the HTTP pull never runs on the caller's thread.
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
            if (closed) {
                return;
            }
            operationApi = api;
        }
        try {
            ProtocolOutcome<ProtocolModels.PulledCommand> outcome = operationApi.pull(identifiers);
            // A close during the blocking pull drops the outcome unrecorded.
            if (closed) {
                return;
            }
            recordHttp(outcome, null);
            handlePullOutcome(outcome, operationApi);
        } catch (RuntimeException exception) {
            haltUnexpected("pull", exception);
        }
    }

    /**
     * COMMAND dispatches or rejects, IDLE waits one interval, CONFLICT pulls again at once,
     * TRANSIENT_FAILURE backs off, and any other type stops polling with its status.
     */
    private void handlePullOutcome(ProtocolOutcome<ProtocolModels.PulledCommand> outcome,
            CommandApi operationApi) {
        if (outcome.type() == ProtocolOutcome.Type.COMMAND) {
            resetBackoff();
            ProtocolModels.PulledCommand command = outcome.body();
            String normalized = normalizeCommand(command.command());
            // An unusable command is not run; a fail report with INVALID_COMMAND is sent so the
            // queue entry is answered.
            if (normalized == null) {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    pendingCallback = PendingCallback.failed(command.id(), "INVALID_COMMAND",
                            operationApi, command.command());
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
                if (closed) {
                    return;
                }
                resetBackoff();
                state = ConnectorState.WAITING;
                applyPendingReload();
                schedule(this::pull, pollIntervalSeconds);
            }
            return;
        }
        // On conflict the pull is repeated immediately, without changing state or backoff.
        if (outcome.type() == ProtocolOutcome.Type.CONFLICT) {
            synchronized (this) {
                applyPendingReload();
                schedule(this::pull, 0);
            }
            return;
        }
        if (outcome.type() == ProtocolOutcome.Type.TRANSIENT_FAILURE) {
            retryPull(null);
            return;
        }
        stop(outcome.httpStatus());
    }

    /**
     * The console command is started under the lock, so close cannot slip between the closed check
     * and dispatch.
     */
    private void dispatch(long queueId, String command, CommandApi operationApi) {
        CompletionStage<DispatchResult> result;
        try {
            synchronized (this) {
                if (closed) {
                    return;
                }
                state = ConnectorState.DISPATCHING;
                result = platform.dispatchConsoleCommand(command);
            }
        } catch (RuntimeException exception) {
            pendingCallback = PendingCallback.failed(queueId, "DISPATCH_FAILED",
                    operationApi, command);
            announceRejected(pendingCallback);
            sendPendingCallback();
            return;
        }
        if (result == null) {
            pendingCallback = PendingCallback.failed(queueId, "DISPATCH_FAILED",
                    operationApi, command);
            announceRejected(pendingCallback);
            sendPendingCallback();
            return;
        }
        result.whenCompleteAsync((dispatchResult, failure) -> {
            if (failure != null || dispatchResult == null || !dispatchResult.isAccepted()) {
                // A non-null rejected result supplies its own reason; a missing result or
                // exceptional completion reports DISPATCH_FAILED.
                String reason = dispatchResult == null ? "DISPATCH_FAILED" : dispatchResult.reason();
                pendingCallback = PendingCallback.failed(queueId, reason, operationApi, command);
                announceRejected(pendingCallback);
            } else {
                pendingCallback = PendingCallback.done(queueId, operationApi, command);
                operatorLog.accept(ChatFormat.executedCommand(queueId, command));
            }
            sendPendingCallback();
        }, worker);
    }

    /**
     * The report goes to the api recorded in the callback. That is the api that pulled the command
     * unless a reload has rebound it.
     */
    private void sendPendingCallback() {
        final PendingCallback callback;
        synchronized (this) {
            if (closed || pendingCallback == null) {
                return;
            }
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
            haltUnexpected("callback", exception);
        }
    }

    /**
     * ACKNOWLEDGED and CONFLICT both clear the report and pull at once; only ACKNOWLEDGED resets
     * backoff and logs the processed command. A transient failure resends the same report, and
     * anything else stops with the report kept.
     */
    private synchronized void handleCallbackOutcome(ProtocolOutcome<Void> outcome) {
        if (outcome.type() == ProtocolOutcome.Type.ACKNOWLEDGED) {
            PendingCallback completed = pendingCallback;
            resetBackoff();
            pendingCallback = null;
            if (completed != null) {
                operatorLog.accept(ChatFormat.processedCommand(completed.queueId, completed.command));
            }
            applyPendingReload();
            state = ConnectorState.WAITING;
            schedule(this::pull, 0);
            return;
        }
        if (outcome.type() == ProtocolOutcome.Type.CONFLICT) {
            pendingCallback = null;
            applyPendingReload();
            state = ConnectorState.WAITING;
            schedule(this::pull, 0);
            return;
        }
        if (outcome.type() == ProtocolOutcome.Type.TRANSIENT_FAILURE) {
            // A parked reload takes priority over backoff: the report is resent at once through
            // the new api.
            if (resumePendingCallbackWithReload()) {
                return;
            }
            retry(this::sendPendingCallback, null);
            return;
        }
        stopCallback(outcome.httpStatus());
    }

    private synchronized void retry(Runnable operation, Throwable failure) {
        if (closed) {
            return;
        }
        if (failure != null) {
            logger.accept(SafeLog.failure("http", failure, platformName, platformVersion));
        }
        state = ConnectorState.BACKOFF;
        schedule(operation, nextBackoffSeconds());
    }

    /**
     * If a reload is waiting, the failed pull is not retried with backoff; the new config is
     * applied and a pull starts at once.
     */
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

    /**
     * Leaves the state STOPPED with nothing scheduled; only a reload, parked or later, resumes
     * polling. pendingCallback is kept, so that reload resends it.
     */
    private synchronized void haltUnexpected(String operation,
            RuntimeException failure) {
        if (closed) {
            return;
        }
        logger.accept(SafeLog.failure(operation, failure, platformName, platformVersion));
        if (resumePendingCallbackWithReload()) {
            return;
        }
        stop(lastHttpStatus);
    }

    private synchronized void stopCallback(int status) {
        if (closed) {
            return;
        }
        lastHttpStatus = status;
        if (resumePendingCallbackWithReload()) {
            return;
        }
        state = ConnectorState.STOPPED;
    }

    /**
     * Needs both a parked reload and an unsent report. Returns false otherwise, so callers fall
     * back to retrying or stopping.
     */
    private boolean resumePendingCallbackWithReload() {
        if (pendingReload == null || pendingCallback == null) {
            return false;
        }
        applyPendingReload();
        pendingCallback = pendingCallback.withApi(api);
        state = ConnectorState.CALLBACK;
        schedule(this::sendPendingCallback, 0);
        return true;
    }

    private void applyPendingReload() {
        if (pendingReload == null) {
            return;
        }
        applyReload(pendingReload);
        pendingReload = null;
    }

    private void applyReload(PendingReload replacement) {
        api = replacement.api;
        pollIntervalSeconds = replacement.pollIntervalSeconds;
        resetBackoff();
    }

    /**
     * Status 0 means no HTTP response was received. lastHttpStatus keeps its previous value, and
     * only a failure category, if present, is logged.
     */
    private void recordHttp(ProtocolOutcome<?> outcome, Long queueId) {
        int status = outcome.httpStatus();
        if (status == 0) {
            if (outcome.failureCategory() != null) {
                logger.accept(SafeLog.failure(outcome.operation().name().toLowerCase(Locale.ROOT),
                        outcome.failureCategory(), platformName, platformVersion));
            }
            return;
        }
        lastHttpStatus = status;
        logger.accept(SafeLog.http(outcome.operation().name().toLowerCase(Locale.ROOT),
                status, outcome.durationMillis(), queueId, outcome.type().name(),
                platformName, platformVersion));
    }

    /**
     * With a reload parked, the stop is skipped: the new config is applied and polling resumes.
     * Otherwise nothing is rescheduled.
     */
    private synchronized void stop(int status) {
        if (closed) {
            return;
        }
        lastHttpStatus = status;
        if (pendingReload != null) {
            applyPendingReload();
            state = ConnectorState.WAITING;
            schedule(this::pull, 0);
            return;
        }
        state = ConnectorState.STOPPED;
    }

    /**
     * Each call supersedes every earlier scheduled task through the generation counter, even if
     * that task is not cancelled.
     */
    private synchronized void schedule(Runnable operation, long delaySeconds) {
        if (closed) {
            return;
        }
        long generation = ++scheduledGeneration;
        scheduled = worker.schedule(() -> runScheduled(generation, operation),
                delaySeconds, TimeUnit.SECONDS);
    }

    private void runScheduled(long generation, Runnable operation) {
        synchronized (this) {
            if (closed || generation != scheduledGeneration) {
                return;
            }
            scheduledRunning = true;
        }
        try {
            operation.run();
        } finally {
            // Covers a reload parked while this task ran that the operation left unapplied, with
            // the engine WAITING and no report due; polling restarts with the new config.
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

    /**
     * The attempt counter stops at the last index, so repeated failures keep returning 60.
     * Example: from zero, calls yield 5, 10, 30, 60, 60.
     */
    private long nextBackoffSeconds() {
        int index = Math.min(backoffAttempt, BACKOFF_DELAYS_SECONDS.length - 1);
        currentBackoffSeconds = BACKOFF_DELAYS_SECONDS[index];
        if (backoffAttempt < BACKOFF_DELAYS_SECONDS.length - 1) {
            backoffAttempt++;
        }
        return currentBackoffSeconds;
    }

    private void resetBackoff() {
        backoffAttempt = 0;
        currentBackoffSeconds = 0L;
    }

    /**
     * Null and blank entries are dropped, values are trimmed and deduplicated case-insensitively
     * keeping the first spelling, capped at 4096. Example: " Alex", "alex", "", "Bob" gives Alex,
     * Bob.
     */
    private static Set<String> normalizeIdentifiers(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return new LinkedHashSet<>();
        }
        Map<String, String> normalized = new LinkedHashMap<>();
        for (String raw : values) {
            if (raw == null) {
                continue;
            }
            String value = raw.trim();
            if (value.isEmpty()) {
                continue;
            }
            String key = value.toLowerCase(Locale.ROOT);
            if (normalized.containsKey(key)) {
                continue;
            }
            normalized.put(key, value);
            if (normalized.size() == MAX_IDENTIFIERS) {
                break;
            }
        }
        return new LinkedHashSet<>(normalized.values());
    }

    /**
     * Trims, removes one leading slash and trims again, and rejects empty text or any NUL, CR or
     * LF. Example: "  / say hi " gives "say hi"; "//x" gives "/x"; "/" gives null.
     */
    private static String normalizeCommand(String raw) {
        if (raw == null) {
            return null;
        }
        String command = raw.trim();
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty()
                || command.indexOf('\0') >= 0
                || command.indexOf('\r') >= 0
                || command.indexOf('\n') >= 0) {
            return null;
        }
        return command;
    }

    /**
     * Idempotent. shutdownNow also stops the executor, so a task already due cannot schedule
     * another.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        scheduledGeneration++;
        state = ConnectorState.SHUTDOWN;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        worker.shutdownNow();
    }

    /**
     * Immutable; withApi returns a copy, so a captured callback never changes under a running
     * send.
     */
    private static final class PendingCallback {
        private final long queueId;
        private final boolean done;
        private final String reason;
        private final CommandApi api;
        private final String command;

        private PendingCallback(long queueId, boolean done, String reason,
                CommandApi api, String command) {
            this.queueId = queueId;
            this.done = done;
            this.reason = reason;
            this.api = api;
            this.command = command;
        }

        private static PendingCallback done(long queueId, CommandApi api, String command) {
            return new PendingCallback(queueId, true, null, api, command);
        }

        private static PendingCallback failed(long queueId, String reason, CommandApi api, String command) {
            // The stored reason comes from DispatchResult.failed, not directly from the argument.
            return new PendingCallback(queueId, false,
                    DispatchResult.failed(reason).reason(), api, command);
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
            // Daemon, so the worker alone does not keep the JVM running.
            Thread thread = new Thread(runnable, "dalvovik-command-worker");
            thread.setDaemon(true);
            return thread;
        }
    }
}
