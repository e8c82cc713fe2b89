package net.minecraft;

/** Stand-in for Formatting (intermediary name): a chat formatting code. */
public final class class_124 {
    private final ChatFormatting formatting;

    private class_124(ChatFormatting formatting) {
        this.formatting = formatting;
    }

    /** By code char; null when no formatting has that code. */
    public static class_124 method_544(char code) {
        ChatFormatting formatting = ChatFormatting.getByCode(code);
        return formatting == null ? null : new class_124(formatting);
    }

    ChatFormatting formatting() {
        return formatting;
    }
}
