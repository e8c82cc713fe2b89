package net.minecraft.network.chat;

/** Stand-in for Minecraft's chat text. */
public interface Component {
    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text without styles. */
    String getString();

    /** The text with its styles as ANSI codes, for the console. */
    String toAnsi();
}
