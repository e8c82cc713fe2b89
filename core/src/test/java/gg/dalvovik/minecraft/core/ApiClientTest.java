/*
 * Checks how the HTTP client turns server answers into outcomes, using a real HttpServer on the
 * loopback address. Each test sets the status and body the handler should send. It then builds a
 * client from a config file that points at that server. Finally it compares the returned outcome
 * and the request line the handler recorded. The server starts before each test and stops after
 * it.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiClientTest {
    @TempDir
    Path dir;
    private HttpServer server;
    /**
     * These fields are volatile because the handler runs on the server's own thread, while the
     * test thread sets and reads them.
     */
    private volatile int status;
    private volatile String body = "";
    private volatile String received;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records the method, path, Authorization header and body as one space-separated line,
            // for example POST /api/pull Bearer secret followed by the JSON body.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, which is how the empty 204, 409,
            // 503 and 401 answers go out.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private ApiClient client(int port) throws Exception {
        Path config = dir.resolve("config.properties");
        // The api-url ends in /api/, and the assertions expect requests at /api/pull and
        // /api/commands/3/fail, with no doubled slash.
        Files.writeString(config, "api-url=http://127.0.0.1:" + port + "/api/\ntoken=secret\n");
        return new ApiClient(ConnectorConfig.load(config), "1.0.0", "test", "1");
    }

    private ProtocolOutcome<ProtocolModels.PulledCommand> pull(int answer, String answerBody) throws Exception {
        status = answer;
        body = answerBody;
        // Writes a fresh config and client on each call, so one test can try several answers in
        // turn against the same server.
        return client(server.getAddress().getPort()).pull(Set.of("Steve"));
    }

    @Test
    void mapsPullResponses() throws Exception {
        ProtocolOutcome<ProtocolModels.PulledCommand> command = pull(200, "{\"id\":7,\"command\":\"say hi\"}");
        assertEquals(ProtocolOutcome.Type.COMMAND, command.type());
        assertEquals(7L, command.body().id());
        assertEquals("say hi", command.body().command());
        assertEquals("POST /api/pull Bearer secret {\"onlineIdentifiers\":[\"Steve\"]}", received);
        assertEquals(ProtocolOutcome.Type.IDLE, pull(204, "").type());
        assertEquals(ProtocolOutcome.Type.CONFLICT, pull(409, "").type());
        // Unexpected statuses such as 503 and 401 are expected to be reported by a category of
        // HTTP_ followed by the code.
        assertEquals("HTTP_503", pull(503, "").failureCategory());
        assertEquals("HTTP_401", pull(401, "").failureCategory());
        // A body that parses but has a text id counts as an invalid response, the same as a body
        // that is not JSON at all.
        ProtocolOutcome<ProtocolModels.PulledCommand> invalid = pull(200, "{\"id\":\"seven\"}");
        assertEquals(ProtocolOutcome.Type.FAILURE, invalid.type());
        assertEquals("INVALID_RESPONSE", invalid.failureCategory());
        assertEquals("INVALID_RESPONSE", pull(200, "not json").failureCategory());
    }

    @Test
    void mapsCallbackResponses() throws Exception {
        status = 204;
        ApiClient client = client(server.getAddress().getPort());
        assertEquals(ProtocolOutcome.Type.ACKNOWLEDGED, client.fail(3, "COMMAND_REJECTED").type());
        assertEquals("POST /api/commands/3/fail Bearer secret {\"reason\":\"COMMAND_REJECTED\"}", received);
        status = 409;
        assertEquals(ProtocolOutcome.Type.CONFLICT, client.done(3).type());
    }

    @Test
    void reportsNoResponseAsNetworkFailure() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server first leaves nothing listening on the port, so no HTTP response
        // arrives, and status 0 marks that.
        server.stop(0);
        ProtocolOutcome<Void> outcome = client(port).done(1);
        assertEquals(ProtocolOutcome.Type.FAILURE, outcome.type());
        assertEquals(0, outcome.httpStatus());
        assertEquals("NETWORK_ERROR", outcome.failureCategory());
    }
}
