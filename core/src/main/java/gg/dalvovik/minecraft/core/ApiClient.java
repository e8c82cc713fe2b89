/*
 * Turns the three queue operations into authenticated JSON POSTs against one base URL, sent
 * synchronously through a single shared HttpClient. The pull, done and fail calls all go through
 * send, which builds the request, times it and maps each thrown exception or HTTP status to a
 * ProtocolOutcome. Only a pull expects a body back, and parseCommand checks that body before it
 * becomes a command.
 */
package gg.dalvovik.minecraft.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Set;

/** Speaks the queue protocol over HTTP. Never logs the token. */
public final class ApiClient implements CommandApi {
    /**
     * Used both as the connect timeout and as the per-request timeout, so one slow call is cut off
     * after 15 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final Gson GSON = new Gson();

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String baseUrl;
    private final String token;
    private final String userAgent;

    public ApiClient(ConnectorConfig config, String executorVersion, String platform, String platformVersion) {
        String url = config.apiUrl().toString();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.token = config.token();
        this.userAgent = "Dalvovik/" + executorVersion + " (" + platform + " " + platformVersion + ")";
    }

    @Override
    public ProtocolOutcome<ProtocolModels.PulledCommand> pull(Set<String> onlineIdentifiers) {
        return send(ProtocolOutcome.Operation.PULL, "/pull", new ProtocolModels.PullRequest(onlineIdentifiers));
    }

    @Override
    public ProtocolOutcome<Void> done(long queueId) {
        // Done carries no body, and the queue id travels only in the path.
        return send(ProtocolOutcome.Operation.DONE, "/commands/" + queueId + "/done", null);
    }

    @Override
    public ProtocolOutcome<Void> fail(long queueId, String reason) {
        return send(ProtocolOutcome.Operation.FAIL, "/commands/" + queueId + "/fail",
                new ProtocolModels.FailRequest(reason));
    }

    /** A pull answers with a command, the others with an acknowledgement. */
    @SuppressWarnings("unchecked")
    private <T> ProtocolOutcome<T> send(ProtocolOutcome.Operation operation, String path, Object body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/json")
                .POST(body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // Started before sending, so failures also report how long they took.
        long started = System.nanoTime();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException exception) {
            return ProtocolOutcome.failure(operation, 0, elapsedMillis(started), "TIMEOUT");
        } catch (IOException exception) {
            return ProtocolOutcome.failure(operation, 0, elapsedMillis(started), "NETWORK_ERROR");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return ProtocolOutcome.failure(operation, 0, elapsedMillis(started), "INTERRUPTED");
        }
        int status = response.statusCode();
        long duration = elapsedMillis(started);
        // A 409 becomes a conflict for every operation, ahead of any other status check.
        if (status == 409) {
            return ProtocolOutcome.conflict(operation, status, duration);
        }
        if (operation == ProtocolOutcome.Operation.PULL && status == 204) {
            return ProtocolOutcome.idle(status, duration);
        }
        if (operation == ProtocolOutcome.Operation.PULL && status == 200) {
            try {
                // The cast holds because T is PulledCommand only for PULL; a malformed body keeps
                // the real status but is reported as INVALID_RESPONSE.
                return (ProtocolOutcome<T>) ProtocolOutcome.command(parseCommand(response.body()), status, duration);
            } catch (PermanentProtocolException exception) {
                return ProtocolOutcome.failure(operation, status, duration, "INVALID_RESPONSE");
            }
        }
        // Done and fail accept 200 or 204; anything else, e.g. 500, becomes "HTTP_500", as does a
        // pull answered with 201.
        if (operation != ProtocolOutcome.Operation.PULL && (status == 200 || status == 204)) {
            return ProtocolOutcome.acknowledged(operation, status, duration);
        }
        return ProtocolOutcome.failure(operation, status, duration, "HTTP_" + status);
    }

    private static ProtocolModels.PulledCommand parseCommand(String body) throws PermanentProtocolException {
        try {
            // A body that is not a JSON object makes getAsJsonObject throw IllegalStateException,
            // which is caught below.
            JsonObject object = JsonParser.parseString(body).getAsJsonObject();
            JsonElement id = object.get("id");
            JsonElement command = object.get("command");
            // The id has to be a JSON number and the command a JSON string, so an id sent as "42"
            // in quotes is rejected.
            if (id == null || !id.isJsonPrimitive() || !id.getAsJsonPrimitive().isNumber()
                    || command == null || !command.isJsonPrimitive() || !command.getAsJsonPrimitive().isString()) {
                throw new PermanentProtocolException("pull response needs an id and a command");
            }
            return ProtocolModels.PulledCommand.of(id.getAsLong(), command.getAsString());
        } catch (JsonParseException | IllegalStateException | NumberFormatException exception) {
            throw new PermanentProtocolException("pull response is not a command", exception);
        }
    }

    private static long elapsedMillis(long startedNanos) {
        // Integer division truncates, so 1,999,999 ns reports 1 ms; the result is never negative.
        return Math.max(0, (System.nanoTime() - startedNanos) / 1_000_000);
    }
}
