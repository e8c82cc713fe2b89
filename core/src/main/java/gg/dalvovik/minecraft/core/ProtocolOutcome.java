/*
 * Carries the result of one exchange with the command API: a pull, or a done or fail callback.
 * Instances come only from the static factories, which pair each result type with its operation.
 * The constructor rejects a null type or operation and a negative status or duration, but accepts
 * a status of 0. Only failure results carry a category, and it is passed through safeCategory
 * first.
 */
package gg.dalvovik.minecraft.core;

import java.util.Objects;

public final class ProtocolOutcome<T> {
    public enum Type { COMMAND, IDLE, CONFLICT, ACKNOWLEDGED, FAILURE }

    public enum Operation { PULL, DONE, FAIL }

    private final Type type;
    private final Operation operation;
    private final int httpStatus;
    private final long durationMillis;
    private final T body;
    private final String failureCategory;

    private ProtocolOutcome(Type type,
                            Operation operation,
                            int httpStatus,
                            long durationMillis,
                            T body,
                            String failureCategory) {
        this.type = Objects.requireNonNull(type, "type");
        this.operation = Objects.requireNonNull(operation, "operation");
        if (httpStatus < 0) throw new IllegalArgumentException("httpStatus must not be negative");
        if (durationMillis < 0) throw new IllegalArgumentException("durationMillis must not be negative");
        this.httpStatus = httpStatus;
        this.durationMillis = durationMillis;
        this.body = body;
        this.failureCategory = failureCategory;
    }

    /**
     * A command result always belongs to a pull and must have a body, so callers can read body()
     * without a null check.
     */
    static <T> ProtocolOutcome<T> command(T body, int status, long durationMillis) {
        return new ProtocolOutcome<>(
                Type.COMMAND,
                Operation.PULL,
                status,
                durationMillis,
                Objects.requireNonNull(body, "body"),
                null);
    }

    /**
     * An idle pull has neither body nor category.
     */
    static <T> ProtocolOutcome<T> idle(int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.IDLE, Operation.PULL, status, durationMillis, null, null);
    }

    /**
     * Conflict and acknowledged take the operation from the caller, so one type can describe a
     * pull or a callback.
     */
    static <T> ProtocolOutcome<T> conflict(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.CONFLICT, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> acknowledged(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.ACKNOWLEDGED, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> failure(Operation operation,
                                          int status,
                                          long durationMillis,
                                          String failureCategory) {
        return new ProtocolOutcome<>(
                Type.FAILURE,
                operation,
                status,
                durationMillis,
                null,
                safeCategory(failureCategory));
    }

    public Type type() {
        return type;
    }

    public Operation operation() {
        return operation;
    }

    public int httpStatus() {
        return httpStatus;
    }

    public long durationMillis() {
        return durationMillis;
    }

    public T body() {
        return body;
    }

    public String failureCategory() {
        return failureCategory;
    }

    private static String safeCategory(String value) {
        // Allows an upper-case letter followed by up to 63 upper-case letters, digits or
        // underscores, so at most 64 characters; "TIMEOUT" is kept, while "timeout", null or a
        // 65-character token becomes PROTOCOL_FAILURE.
        if (value == null || !value.matches("[A-Z][A-Z0-9_]{0,63}")) {
            return "PROTOCOL_FAILURE";
        }
        return value;
    }
}
