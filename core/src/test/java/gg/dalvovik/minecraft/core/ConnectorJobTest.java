/*
 * Runs the whole connector against a local stub queue service that prints each request it handles.
 * Two commands are queued; the recording platform accepts the say command and rejects the other.
 * The test waits until the service has answered idle and the status line shows WAITING. It then
 * checks the printed log, the dispatched commands and the operator lines.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.dalvovik.stubs.QueueService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core job: queued commands are pulled, dispatched on the platform and reported back. */
class ConnectorJobTest {
    @Test
    void dispatchesQueuedCommandsAndReportsEachResult(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The token must match the one written into the config below. The service's request log
        // goes to printed, which the checks read back as text.
        QueueService queue = new QueueService(0, "secret", new PrintStream(printed, true));
        queue.enqueue("say hello");
        queue.enqueue("nosuchcommand");
        Path config = dir.resolve("config.properties");
        Files.writeString(config, "api-url=http://127.0.0.1:" + queue.port() + "\ntoken=secret\n");
        RecordingExecution execution = new RecordingExecution();
        List<String> operatorLines = new CopyOnWriteArrayList<>();
        ConnectorController controller = new ConnectorController(config, () -> "1.0.0", "test", "1",
                null, null, operatorLines::add);
        try {
            assertTrue(controller.start(execution));
            // The service answers idle only after both results have been reported, so waiting for
            // it and for WAITING means the checks see the finished cycle.
            Await.until(() -> printed.toString().contains("-> idle")
                    && ChatFormat.plain(controller.statusLine()).contains("state=WAITING"));
            String output = printed.toString();
            assertTrue(output.contains("pull from Dalvovik/1.0.0 (test 1) online=[\"Steve\"] -> #1 say hello"), output);
            assertTrue(output.contains("done #1 say hello"), output);
            // The platform's rejection reason should reach the queue service unchanged, and the
            // operator line should carry it too.
            assertTrue(output.contains("fail #2 nosuchcommand reason=\"COMMAND_REJECTED\""), output);
            assertEquals(List.of("say hello", "nosuchcommand"), execution.dispatched);
            assertTrue(operatorLines.contains(ChatFormat.rejectedCommand(2, "nosuchcommand", "COMMAND_REJECTED")));
            assertTrue(ChatFormat.plain(controller.statusLine()).endsWith("backoff=0 httpStatus=204"));
        } finally {
            // The finally block tears down both the controller and the service even when an
            // assertion fails.
            controller.close();
            queue.stop();
        }
    }
}
