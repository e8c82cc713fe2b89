package gg.dalvovik.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Operator messages with section-sign (§) colour codes, and helpers to read them back. */
public final class ChatFormat {
    private static final char SECTION = '\u00a7';

    private ChatFormat() {
    }

    /** One run of text and the colour or style code written before it ('r' when none was). */
    public record Span(char code, String text) {
    }

    public static String field(String name, String color, String value) {
        return "§7" + name + "=" + color + value;
    }

    public static String stateColor(ConnectorState state) {
        switch (state) {
            case STOPPED:
            case SHUTDOWN:
                return "§c";
            case BACKOFF:
                return "§e";
            default:
                return "§a";
        }
    }

    /** Zero, meaning no response yet, is dark grey; 2xx green; anything else red. */
    public static String httpStatusColor(int httpStatus) {
        if (httpStatus == 0) {
            return "§8";
        }
        return httpStatus >= 200 && httpStatus < 300 ? "§a" : "§c";
    }

    /**
     * lastPoll shows "never" until polled; httpStatus 0 shows "none". Backoff 0 is shown in white
     * and any other value in yellow.
     */
    public static String statusLine(String version, String platform, String state, String stateColor,
            boolean polled, Long lastPollEpochMillis, long backoffSeconds, int httpStatus) {
        return field("version", "§f", version) + " "
                + field("platform", "§f", platform) + " "
                + field("state", stateColor, state) + " "
                + (polled && lastPollEpochMillis != null
                ? field("lastPoll", "§f", Long.toString(lastPollEpochMillis))
                : field("lastPoll", "§8", "never")) + " "
                + field("backoff", backoffSeconds == 0 ? "§f" : "§e", Long.toString(backoffSeconds)) + " "
                + httpStatusField(httpStatus);
    }

    public static String displayPlatform(String platform) {
        return platform == null || platform.isBlank() ? "unknown" : platform;
    }

    public static String executedCommand(long queueId, String command) {
        return "§aexecuted §f#" + queueId + "§7: §f" + command;
    }

    public static String processedCommand(long queueId, String command) {
        return "§7reported §f#" + queueId + "§7: §f" + command;
    }

    public static String rejectedCommand(long queueId, String command, String reason) {
        return "§crejected §f#" + queueId + "§7: §f" + command + " §c(" + reason + ")";
    }

    public static String apiUnavailable(int httpStatus, String failureCategory) {
        return "§cAPI unavailable: " + field("error", "§e", failureCategory) + " " + httpStatusField(httpStatus)
                + " §7(retrying with backoff)";
    }

    public static String apiRestored() {
        return "§aAPI restored";
    }

    public static String usage(String label) {
        return "§eUsage: /" + label + " <status|reload>";
    }

    public static void sendStartupBanner(Consumer<String> sink, String version, String platform) {
        sink.accept("§8[§dDalvovik§8]§r §fexecutor §a" + version + " §fenabled on §a" + displayPlatform(platform));
    }

    /** The text without its codes. */
    public static String plain(String formatted) {
        StringBuilder text = new StringBuilder(formatted.length());
        for (Span span : spans(formatted)) {
            text.append(span.text());
        }
        return text.toString();
    }

    /** Splits at each code; a code with no text after it is dropped, and so is a § at the end. */
    public static List<Span> spans(String formatted) {
        List<Span> spans = new ArrayList<>();
        char code = 'r';
        int start = 0;
        for (int index = 0; index <= formatted.length(); index++) {
            if (index == formatted.length() || formatted.charAt(index) == SECTION) {
                if (index > start) {
                    spans.add(new Span(code, formatted.substring(start, index)));
                }
                if (index + 1 < formatted.length()) {
                    code = Character.toLowerCase(formatted.charAt(index + 1));
                }
                start = index + 2;
                index++;
            }
        }
        return spans;
    }

    private static String httpStatusField(int httpStatus) {
        return field("httpStatus", httpStatusColor(httpStatus), httpStatus == 0 ? "none" : Integer.toString(httpStatus));
    }
}
