package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Rules of the script interpreter, run by the game loop on a small script: if/else/endif on the progress register,
 * operands read while skipping, goto, little-endian ints (>= 32768 and negative), UTF-8 strings, and registers choosing
 * the section when op 72 continues in a shipped script file; a bubble breaks its lines at line breaks, and OK hurries
 * its typing no further than a highlight marker.
 */
public class ScriptRunnerTest extends GameHarness {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void branchesJumpsOperandsAndRegisters() throws Exception {
        newGame();
        assertEquals(1, GameScreen.resumeEntry);
        int gold = GameData.roles[0].gold;
        int[] start = new int[3];
        // Six bytes hold three 16-bit little-endian offsets, one per section.
        out.write(new byte[6], 0, 6);                 // section table, filled in below
        start[0] = out.size();
        op(79, 1);                                    // if progress != 1 (false)
        op(44); i32(1);                               //   skipped: money + 1
        op(62);                                       // else
        // 40000 is at least 32768, so the upper bytes must be read without a sign.
        op(44); i32(40000);                           //   money + 40000
        op(39);                                       // endif
        // -7 is written as F9 FF FF FF, and subtracting it adds 7.
        op(45); i32(-7);                              // money - (-7)
        op(78, 1);                                    // if progress < 1 (false)
        // While skipping, the string operand is still read; otherwise the next op would be read
        // from inside the string.
        op(5); str("跳过");                            //   skipped, its string still read
        op(39);
        op(85, 2);                                    // goto section 2
        start[1] = out.size();
        // The goto jumps over this section, so this 1000000 is never added.
        op(44); i32(1000000);                         // never run
        op(1);
        start[2] = out.size();
        // The \n splits the text into two bubble lines.
        op(3, 0); i32(1); op(0, 0); str("萧远"); str("先来一壶上好的R2米酒\nand then"); // the hero's bubble
        op(5); str("Aé中");                            // message: 1-, 2- and 3-byte characters
        op(73, 1, 5);                                 // register 1 (stage 1) = section 5
        op(72); i32(1);                               // /ms/mss1.bin at that section: the elder's 不是 answer
        byte[] bytes = out.toByteArray();
        for (int k = 0; k < 3; k++) {
            // Each offset counts from the end of its own two-byte entry; for example, a section
            // starting at byte 6 stores 6 - 2 = 4.
            int offset = start[k] - (2 * k + 2);
            bytes[2 * k] = (byte) offset;
            bytes[2 * k + 1] = (byte) (offset >> 8);
        }

        runScript(bytes);

        waitFor("the hero's bubble", () -> GameScreen.subState == 2);
        // The first OK hurries the typing but stops at the highlight marker, so highlight is
        // already true.
        press(FIRE);
        assertEquals("[先来一壶上好的R2米酒, and then]", java.util.Arrays.toString((String[]) field(DialogBox.class, "lines")));
        assertTrue("米酒 is highlighted", (Boolean) field(GameScreen.dialogBox, "highlight"));
        // Bounded presses until the bubble closes.
        for (int i = 0; i < 10 && GameScreen.subState == 2; i++) {
            press(FIRE);
        }
        waitFor("the message", () -> GameScreen.subState == 6);
        assertEquals("Aé中", String.join("", (String[]) field(DialogBox.class, "fullTexts")));
        // Only the else branch ran: 40000 + 7.
        assertEquals("else branch only, then - (-7)", gold + 40007, GameData.roles[0].gold);
        press(FIRE);
        waitFor("the elder's bubble from mss1 section 5", () -> GameScreen.subState == 2);
        assertEquals("那就四处走走吧，北门外就是城郊。", String.join("", (String[]) field(DialogBox.class, "lines")));
        playUntilControl();
        // Continuing into mss1 changed no money.
        assertEquals(gold + 40007, GameData.roles[0].gold);
    }

    private void op(int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    private void i32(int v) {
        // Little-endian: the low byte goes first, and out.write keeps only the low 8 bits of each
        // value.
        op(v, v >> 8, v >> 16, v >> 24);
    }

    private void str(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // The byte length comes first as two big-endian bytes; for example, "Aé中" is 1 + 2 + 3 = 6
        // bytes.
        op(utf8.length >> 8, utf8.length);
        out.write(utf8, 0, utf8.length);
    }
}
