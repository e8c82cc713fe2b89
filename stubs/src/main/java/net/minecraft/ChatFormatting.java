package net.minecraft;

/** Stand-in for Minecraft's chat formatting codes; the console shows them as ANSI styles. */
public enum ChatFormatting {
    BLACK('0', "30"), DARK_BLUE('1', "34"), DARK_GREEN('2', "32"), DARK_AQUA('3', "36"), DARK_RED('4', "31"),
    DARK_PURPLE('5', "35"), GOLD('6', "33"), GRAY('7', "37"), DARK_GRAY('8', "90"), BLUE('9', "94"),
    GREEN('a', "92"), AQUA('b', "96"), RED('c', "91"), LIGHT_PURPLE('d', "95"), YELLOW('e', "93"),
    WHITE('f', "97"), OBFUSCATED('k', "5"), BOLD('l', "1"), STRIKETHROUGH('m', "9"), UNDERLINE('n', "4"),
    ITALIC('o', "3"), RESET('r', "0");

    private final char code;
    private final String ansi;

    ChatFormatting(char code, String ansi) {
        this.code = code;
        this.ansi = "\u001b[" + ansi + "m";
    }

    /** Null when no formatting has that code. */
    public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting formatting : values()) {
            if (formatting.code == lower) {
                return formatting;
            }
        }
        return null;
    }

    public String ansi() {
        return ansi;
    }
}
