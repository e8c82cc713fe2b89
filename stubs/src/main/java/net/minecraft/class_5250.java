package net.minecraft;

import net.minecraft.network.chat.MutableComponent;

/** Stand-in for MutableText (intermediary name). */
public final class class_5250 extends MutableComponent implements class_2561 {
    public class_5250(String text) {
        super(text);
    }

    /** Append. */
    public class_5250 method_10852(class_2561 sibling) {
        append(sibling);
        return this;
    }

    /** Formatted. */
    public class_5250 method_27692(class_124 formatting) {
        // Replaces the one style; Minecraft adds to it.
        withStyle(formatting.formatting());
        return this;
    }
}
