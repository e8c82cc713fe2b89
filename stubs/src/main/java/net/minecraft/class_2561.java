package net.minecraft;

import net.minecraft.network.chat.Component;

/** Stand-in for Text (intermediary name). */
public interface class_2561 extends Component {
    /** Empty text. */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** Literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
