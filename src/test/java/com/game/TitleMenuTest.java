/*
 * Steps through the title menu with key presses, reading titleScreen's selectedItem, settingText,
 * textLines and scrollY fields and the title state after each step. It covers wrapping selection,
 * the sound setting turned on and off with the music, and the help and about pages. Each page is
 * scrolled and closed with the right soft key, which returns to state 1 with scrollY back at 0.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the title menu moves and selects; settings toggle the sound; help and about scroll and go back. */
public class TitleMenuTest extends GameHarness {

    @Test
    public void menuSettingsHelpAndAbout() throws Exception {
        toTitleMenu();
        Object title = field(game, "titleScreen");
        assertEquals(0, selected(title));
        press(DOWN, DOWN);
        assertEquals(2, selected(title));
        // Three UPs from item 2 reach 0 and then wrap to the last item, 6. RIGHT then lands on 0,
        // so RIGHT also wraps forward.
        press(UP, UP, UP);
        assertEquals("up from the first item wraps to 退出", 6, selected(title));
        press(RIGHT);
        assertEquals(0, selected(title));

        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, titleState());
        // Sound starts off here, and the trailing space is part of the expected off text.
        assertEquals("声音：关 ", field(title, "settingText"));
        press(FIRE);
        assertEquals(1, MusicPlayer.musicEnabled);
        assertEquals("声音：开", field(title, "settingText"));
        waitFor("the title music", () -> {
            try {
                return musicPlaying();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // In settings, the left soft key turns the sound off and stops the music, and the right
        // soft key returns to state 1.
        press(LEFT_SOFT);
        assertEquals(0, MusicPlayer.musicEnabled);
        assertFalse(musicPlaying());
        press(RIGHT_SOFT);
        assertEquals(1, titleState());

        press(DOWN, FIRE);
        assertEquals("help", 2, titleState());
        assertTrue(((String[]) field(title, "textLines")).length > 9);
        assertTrue("a line ends at each line break", java.util.Arrays.asList((String[]) field(title, "textLines")).contains("7键:查看世界地图"));
        // Three DOWNs stop at scrollY 2, so the third press does nothing at the last page.
        press(DOWN, DOWN, DOWN);
        assertEquals("help scrolls two pages down, no further", 2, field(title, "scrollY"));
        press(UP);
        assertEquals(1, field(title, "scrollY"));
        press(RIGHT_SOFT);
        assertEquals(1, titleState());
        assertEquals(0, field(title, "scrollY"));

        press(DOWN, FIRE);
        assertEquals("about", 3, titleState());
        press(DOWN, DOWN);
        assertEquals(1, field(title, "scrollY"));
        press(RIGHT_SOFT);
        assertEquals(1, titleState());
        // Leaving about returns with item 5 still selected: settings was 3, and two DOWNs opened
        // help (4) and then about (5).
        assertEquals(5, selected(title));
    }

    private static int selected(Object title) throws Exception {
        return ((Number) field(title, "selectedItem")).intValue();
    }
}
