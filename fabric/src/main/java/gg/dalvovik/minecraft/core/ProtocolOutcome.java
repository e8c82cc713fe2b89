/*
 * Describes one queue call (pull, done or fail) as a type, an HTTP status, an elapsed time, an
 * optional payload and, for failures, a category code. The package-private factories fix which
 * combinations exist. Command outcomes are always PULL with a non-null body, and idle outcomes are
 * PULL with no body. Conflict, acknowledged and the two failure kinds accept any operation. The
 * constructor rejects a negative status or duration, and failure categories are normalized, so
 * callers only ever see short uppercase codes.
 */
package gg.dalvovik.minecraft.core;

import java.util.Objects;

/** Sanitized result of one queue protocol operation. */
public final class ProtocolOutcome<T> {
    /** Outcome categories. */
    public enum Type {
        COMMAND,
        IDLE,
        CONFLICT,
        ACKNOWLEDGED,
        TRANSIENT_FAILURE,
        PERMANENT_FAILURE
    }

    /** Protocol operation represented by an outcome. */
    public enum Operation {
        PULL,
        DONE,
        FAIL
    }

    private final Type type;
    private final Operation operation;
    private final int httpStatus;
    private final long durationMillis;
    private final T body;
    /**
     * Set only by the two failure factories, always to a value matching the category pattern; null
     * for every other type.
     */
    private final String failureCategory;

    private ProtocolOutcome(Type type, Operation operation, int httpStatus, long durationMillis,
                            T body, String failureCategory) {
        // A null type or operation throws NullPointerException here, so passing a null operation
        // to conflict, acknowledged or a failure factory fails at once.
        this.type = Objects.requireNonNull(type, "type");
        this.operation = Objects.requireNonNull(operation, "operation");
        if (httpStatus < 0) {
            throw new IllegalArgumentException("httpStatus must not be negative");
        }
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis must not be negative");
        }
        this.httpStatus = httpStatus;
        this.durationMillis = durationMillis;
        this.body = body;
        this.failureCategory = failureCategory;
    }

    static <T> ProtocolOutcome<T> command(T body, int status, long durationMillis) {
        // requireNonNull makes a COMMAND outcome without a payload fail at construction, rather
        // than later when a caller reads body().
        return new ProtocolOutcome<>(Type.COMMAND, Operation.PULL, status, durationMillis, Objects.requireNonNull(body, "body"), null);
    }

    static <T> ProtocolOutcome<T> idle(int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.IDLE, Operation.PULL, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> conflict(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.CONFLICT, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> acknowledged(Operation operation, int status, long durationMillis) {
        return new ProtocolOutcome<>(Type.ACKNOWLEDGED, operation, status, durationMillis, null, null);
    }

    static <T> ProtocolOutcome<T> transientFailure(Operation operation, int status, long durationMillis, String category) {
        return new ProtocolOutcome<>(Type.TRANSIENT_FAILURE, operation, status, durationMillis, null, safeCategory(category));
    }

    static <T> ProtocolOutcome<T> permanentFailure(Operation operation, int status, long durationMillis, String category) {
        return new ProtocolOutcome<>(Type.PERMANENT_FAILURE, operation, status, durationMillis, null, safeCategory(category));
    }

    /** Returns the outcome category. */
    public Type type() {
        return type;
    }

    /** Returns the protocol operation represented by this outcome. */
    public Operation operation() {
        return operation;
    }

    /** Returns the observed HTTP status. */
    public int httpStatus() {
        return httpStatus;
    }

    /** Returns the elapsed operation duration in milliseconds. */
    public long durationMillis() {
        return durationMillis;
    }

    /** Returns the pulled command for command outcomes, otherwise null. */
    public T body() {
        return body;
    }

    /** Returns the stable category for failed outcomes, otherwise null. */
    public String failureCategory() {
        return failureCategory;
    }

    private static String safeCategory(String category) {
        // Accepts an uppercase letter followed by up to 63 uppercase letters, digits or
        // underscores, for 1 to 64 characters in total. For example, TIMEOUT passes, while
        // timeout, 9X or null become PROTOCOL_FAILURE.
        if (category == null || !category.matches("[A-Z][A-Z0-9_]{0,63}")) {
            return "PROTOCOL_FAILURE";
        }
        return category;
    }
}
