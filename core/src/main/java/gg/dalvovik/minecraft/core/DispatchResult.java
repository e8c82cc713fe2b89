/*
 * Records whether a console command was accepted and, for a rejection, a reason reduced to
 * uppercase letters, digits and underscores. Instances come only from the two factories, so
 * accepted results always carry a null reason and failed ones always carry a non-empty reason.
 */
package gg.dalvovik.minecraft.core;

import java.util.Locale;

/** Platform-observable command dispatch result. */
public final class DispatchResult {
    private final boolean accepted;
    private final String reason;

    private DispatchResult(boolean accepted, String reason) {
        this.accepted = accepted;
        this.reason = reason;
    }

    /** Creates an accepted dispatch result. */
    public static DispatchResult accepted() {
        return new DispatchResult(true, null);
    }

    /** Creates a rejected dispatch result with a sanitized, length-limited reason. */
    public static DispatchResult failed(String reason) {
        return new DispatchResult(false, sanitizeReason(reason));
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String reason() {
        return reason;
    }

    /**
     * The raw text is trimmed and uppercased, then only A-Z, 0-9 and '_' are kept, up to 512
     * characters. For example, " command-rejected!" becomes COMMANDREJECTED. Null input, or input
     * with nothing left after stripping, falls back to DISPATCH_FAILED.
     */
    private static String sanitizeReason(String raw) {
        String value = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        StringBuilder safe = new StringBuilder(Math.min(value.length(), 512));
        for (int index = 0; index < value.length() && safe.length() < 512; index++) {
            char character = value.charAt(index);
            if ((character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9') || character == '_') {
                safe.append(character);
            }
        }
        return safe.length() == 0 ? "DISPATCH_FAILED" : safe.toString();
    }
}
