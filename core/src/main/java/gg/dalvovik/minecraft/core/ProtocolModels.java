/*
 * Holds the shapes exchanged with the command queue: a pulled command with its numeric id, a pull
 * request listing online identifiers, and a fail request carrying a reason.
 */
package gg.dalvovik.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Queue protocol request and response models. */
public final class ProtocolModels {
    private ProtocolModels() {
    }

    /**
     * The fields are private and set only through the package-private of, so outside code can read
     * a command but cannot build or change one.
     */
    public static final class PulledCommand {
        private long id;
        private String command;

        static PulledCommand of(long id, String command) {
            PulledCommand value = new PulledCommand();
            value.id = id;
            value.command = command;
            return value;
        }

        public long id() {
            return id;
        }

        public String command() {
            return command;
        }
    }

    static final class PullRequest {
        private final List<String> onlineIdentifiers;

        PullRequest(Collection<String> onlineIdentifiers) {
            // Copies the collection, so later changes to the caller's collection do not alter the
            // request.
            this.onlineIdentifiers = new ArrayList<>(onlineIdentifiers);
        }
    }

    static final class FailRequest {
        private final String reason;

        FailRequest(String reason) {
            this.reason = reason;
        }
    }
}
