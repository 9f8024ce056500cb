/*
 * Runs one launch from the logo to the title, waiting on GameScreen.screenState at each stage
 * rather than sleeping for fixed times. The left soft key answers the sound prompt. The test then
 * pauses and resumes through the MIDlet's own pauseApp and startApp, and checks the paused flag
 * and the title music.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 18: start through logo, sound prompt and boot loading to the title; pause and resume. */
public class StartTest extends GameHarness {

    @Test
    public void startsToTitleAndPausesAndResumes() throws Exception {
        waitFor("the logo", () -> GameScreen.screenState == 1);
        waitFor("the sound prompt", () -> GameScreen.screenState == 9);
        press(LEFT_SOFT);
        assertEquals(1, MusicPlayer.musicEnabled);
        // The boot loading can be over before the first poll sees it, so either 5 or the title
        // state 4 ends this wait.
        waitFor("the boot loading", () -> GameScreen.screenState == 5 || GameScreen.screenState == 4);
        waitFor("the title", () -> GameScreen.screenState == 4);
        assertTrue("the petals fall on the title", (Boolean) field(game, "backdropActive"));
        assertNotNull(GameData.font);

        GameMIDlet midlet = (GameMIDlet) field(game, "midlet");
        call(midlet, "pauseApp");
        assertTrue((Boolean) field(game, "paused"));
        assertFalse(musicPlaying());
        call(midlet, "startApp");
        press(FIRE);
        assertFalse((Boolean) field(game, "paused"));
        waitFor("the title music again", () -> {
            try {
                return musicPlaying();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
