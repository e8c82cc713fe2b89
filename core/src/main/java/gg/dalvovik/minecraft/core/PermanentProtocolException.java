package gg.dalvovik.minecraft.core;

import java.io.IOException;

/** A protocol failure that is treated as permanent. */
public final class PermanentProtocolException extends IOException {
    /**
     * As an IOException, it is also caught by handlers written for plain I/O failures.
     */
    public PermanentProtocolException(String message) {
        super(message);
    }

    public PermanentProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
