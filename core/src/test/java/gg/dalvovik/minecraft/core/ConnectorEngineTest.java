/*
 * Runs the engine against scripted APIs on a one-thread scheduler that records every delay given
 * in seconds. Delays under 600 run immediately, so backoff sequences finish quickly. The 600 s
 * idle interval really waits, which keeps the engine quiet once a script is used up. Each test
 * waits with Await for a count of delays or calls, then compares the recorded sequence.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectorEngineTest {
    /**
     * Records the engine's delays (its own async hand-offs come in nanoseconds); backoff delays run
     * at once, the 600 s poll interval really waits.
     */
    private final List<Long> delays = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            if (unit == TimeUnit.SECONDS) {
                delays.add(delay);
            }
            // A delay of 600 or more keeps its real length, while a backoff of 5, 10 or 30 seconds
            // becomes 0.
            return super.schedule(command, delay < 600 ? 0 : delay, unit);
        }
    };
    private final List<String> operatorLines = new CopyOnWriteArrayList<>();
    private final RecordingExecution platform = new RecordingExecution();
    private ConnectorEngine engine;

    /** Answers pulls from a script, then IDLE; acknowledges every report. */
    private static class ScriptedApi implements CommandApi {
        /**
         * Scripted outcomes are taken from the head, in the order they were added.
         */
        final ArrayDeque<ProtocolOutcome<ProtocolModels.PulledCommand>> pulls = new ArrayDeque<>();
        /**
         * Records each call as text such as pull [Steve], done 4 or fail 3 INVALID_COMMAND, so a
         * test can compare the whole sequence.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public synchronized ProtocolOutcome<ProtocolModels.PulledCommand> pull(Set<String> onlineIdentifiers) {
            calls.add("pull " + onlineIdentifiers);
            return pulls.isEmpty() ? ProtocolOutcome.idle(204, 1) : pulls.poll();
        }

        @Override
        public ProtocolOutcome<Void> done(long queueId) {
            calls.add("done " + queueId);
            return ProtocolOutcome.acknowledged(ProtocolOutcome.Operation.DONE, 204, 1);
        }

        @Override
        public ProtocolOutcome<Void> fail(long queueId, String reason) {
            calls.add("fail " + queueId + " " + reason);
            return ProtocolOutcome.acknowledged(ProtocolOutcome.Operation.FAIL, 204, 1);
        }
    }

    private ConnectorEngine start(CommandApi api) {
        // Uses a 600 s interval and a clock fixed at 1000 ms, and collects operator lines so
        // announcements can be counted.
        engine = new ConnectorEngine(api, platform, 600, worker, () -> 1000L, null, operatorLines::add);
        engine.start();
        return engine;
    }

    @AfterEach
    void close() {
        // Closing shuts the worker down, so a pull waiting out its 600 s interval does not outlive
        // the test.
        engine.close();
    }

    @Test
    void backsOffAndAnnouncesUnavailableAndRestoredOnce() throws Exception {
        ScriptedApi api = new ScriptedApi();
        api.pulls.add(ProtocolOutcome.failure(ProtocolOutcome.Operation.PULL, 503, 1, "HTTP_503"));
        api.pulls.add(ProtocolOutcome.failure(ProtocolOutcome.Operation.PULL, 0, 1, "NETWORK_ERROR"));
        api.pulls.add(ProtocolOutcome.failure(ProtocolOutcome.Operation.PULL, 503, 1, "HTTP_503"));
        start(api);
        // Trace: the start pull runs at 0, the three failures give 5, 10 and 30, and the idle
        // answer then schedules the 600 s poll, five delays in all.
        Await.until(() -> delays.size() == 5);
        assertEquals(List.of(0L, 5L, 10L, 30L, 600L), delays);
        // Expects one unavailable line despite three failures in a row, and one restored line when
        // the idle answer arrives.
        assertEquals(List.of(ChatFormat.apiUnavailable(503, "HTTP_503"), ChatFormat.apiRestored()), operatorLines);
        assertEquals(ConnectorState.WAITING, engine.state());
        // The idle answer resets backoff to 0 and records 204 as the last status.
        assertEquals(0L, engine.backoffSeconds());
        assertEquals(204, engine.lastHttpStatus());
    }

    @Test
    void reportsAnInvalidCommandWithoutDispatchingIt() throws Exception {
        ScriptedApi api = new ScriptedApi();
        // The embedded line feed makes command 3 invalid. Command 4 is trimmed and loses its
        // slash, becoming say hi.
        api.pulls.add(ProtocolOutcome.command(ProtocolModels.PulledCommand.of(3, "say\nhi"), 200, 1));
        api.pulls.add(ProtocolOutcome.command(ProtocolModels.PulledCommand.of(4, " /say hi "), 200, 1));
        start(api);
        Await.until(() -> api.calls.size() == 5);
        // Command 3 is reported failed without reaching the platform, and command 4 is dispatched
        // and reported done. The last pull answers idle and the next one waits 600 s, so the count
        // stops at 5.
        assertEquals(List.of("pull [Steve]", "fail 3 INVALID_COMMAND", "pull [Steve]", "done 4", "pull [Steve]"),
                api.calls);
        assertEquals(List.of("say hi"), platform.dispatched);
    }

    @Test
    void parksAReloadWhileARequestIsInFlight() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This api blocks inside pull until released, holding the engine in PULLING so that a
        // reload must be parked.
        ScriptedApi first = new ScriptedApi() {
            @Override
            public ProtocolOutcome<ProtocolModels.PulledCommand> pull(Set<String> onlineIdentifiers) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
                calls.add("pull");
                return ProtocolOutcome.conflict(ProtocolOutcome.Operation.PULL, 409, 1);
            }
        };
        ScriptedApi second = new ScriptedApi();
        start(first);
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // The reload is accepted but parked. The 100 ms sleep gives the second api time to be
        // called if the swap happened at once.
        assertTrue(engine.reload(second, 600));
        Thread.sleep(100);
        assertEquals(List.of(), second.calls);
        release.countDown();
        // The conflict answer applies the parked reload and pulls again at once, now through the
        // second api, so the first api is called exactly once.
        Await.until(() -> second.calls.size() == 1);
        assertEquals(List.of("pull"), first.calls);
    }
}
