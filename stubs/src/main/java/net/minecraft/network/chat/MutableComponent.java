package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** Stand-in for a chat text with one style and the texts appended to it. */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    public MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Replaces the style; Minecraft merges formatting into it.
        style = formatting;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder plain = new StringBuilder(text);
        siblings.forEach(sibling -> plain.append(sibling.getString()));
        return plain.toString();
    }

    @Override
    public String toAnsi() {
        // Siblings do not inherit this style, unlike Minecraft's.
        StringBuilder styled = new StringBuilder(style == null ? text : style.ansi() + text + ChatFormatting.RESET.ansi());
        siblings.forEach(sibling -> styled.append(sibling.toAnsi()));
        return styled.toString();
    }
}
