/*
 * Checks how text with section-sign codes splits into coded spans and how plain strips those
 * codes.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChatFormatTest {
    @Test
    void splitsAtEachCodeAndDropsEmptyRuns() {
        // Text before any code gets 'r'. A code followed directly by another (§a before §L) leaves
        // an empty run, which is dropped. The uppercase L comes out as 'l', and a trailing § with
        // no letter adds nothing.
        assertEquals(List.of(new ChatFormat.Span('r', "plain "), new ChatFormat.Span('8', "["),
                        new ChatFormat.Span('d', "Dalvovik"), new ChatFormat.Span('l', "bold"),
                        new ChatFormat.Span('r', " done")),
                ChatFormat.spans("plain §8[§dDalvovik§a§Lbold§r done§"));
    }

    @Test
    void plainDropsEveryCode() {
        assertEquals("version=1 state=WAITING", ChatFormat.plain(
                ChatFormat.field("version", "§f", "1") + " " + ChatFormat.field("state", "§a", "WAITING")));
    }
}
