/*
 * Builds single-line key=value diagnostic strings for protocol calls and failures. Every free-text
 * field passes through label, which maps null or empty to unknown and turns every character
 * outside letters, digits and . _ / : - > into an underscore. As a result, values cannot add
 * spaces, newlines or extra key=value pairs.
 */
package gg.dalvovik.minecraft.core;

/** Centralized helpers for diagnostics that must never disclose credentials or local data. */
public final class SafeLog {
    private SafeLog() {
    }

    /** Formats a safe protocol operation summary. */
    public static String http(String operation, int status, long durationMillis, Long queueId, String transition, String platform, String version) {
        // Negative durations are clamped to zero, and queueId and transition appear only when
        // present. For example, http("pull", 204, -3, null, "", "fabric", "26.1") yields
        // operation=pull status=204 durationMs=0 platform=fabric version=26.1.
        StringBuilder message = new StringBuilder("operation=").append(label(operation))
                .append(" status=").append(status)
                .append(" durationMs=").append(Math.max(0, durationMillis));
        if (queueId != null) {
            message.append(" queueId=").append(queueId);
        }
        if (transition != null && !transition.isEmpty()) {
            message.append(" transition=").append(label(transition));
        }
        return message.append(" platform=").append(label(platform))
                .append(" version=").append(label(version)).toString();
    }

    /** Formats a failure summary without message text that may contain application data. */
    public static String failure(String operation, Throwable failure, String platform, String version) {
        // Only the exception's simple class name is used, never its message; a null failure logs
        // error=Unknown.
        String error = failure == null ? "Unknown" : failure.getClass().getSimpleName();
        return failure(operation, error, platform, version);
    }

    /** Formats a failure summary using a caller-supplied error label. */
    public static String failure(String operation, String error, String platform, String version) {
        return "operation=" + label(operation)
                + " error=" + label(error)
                + " platform=" + label(platform)
                + " version=" + label(version);
    }

    private static String label(String value) {
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        StringBuilder safe = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Character.isLetterOrDigit also accepts non-ASCII letters, so those pass through
            // unchanged while spaces and '=' become underscores. For example, "a b=c" becomes
            // a_b_c.
            if (Character.isLetterOrDigit(character) || character == '.' || character == '_'
                    || character == '/' || character == ':' || character == '-' || character == '>') {
                safe.append(character);
            } else {
                safe.append('_');
            }
        }
        return safe.toString();
    }
}
