package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 17: with sound on, the title and each stage start their track (MusicPlayer's player; MicroEmulator has no MIDI
 * device here and logs MidiUnavailableException, but the player is created and started); with sound off nothing plays.
 */
public class MusicTest extends GameHarness {

    /**
     * Read by reflection because the field is private.
     */
    private static Object player() throws Exception {
        return field(GameScreen.music, "player");
    }

    /** Waits for a new player (not the one before) started on the track. */
    private static void playing(String what, int track, Object before) {
        waitFor(what, () -> {
            try {
                // Comparing with before demands a fresh player, not the earlier one left on the
                // same track.
                return GameScreen.music.currentTrack == track && player() != before && musicPlaying();
            } catch (Exception e) {
                // The lambda cannot throw a checked exception, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void titleAndStagesPlayTheirTrackOnlyWithSoundOn() throws Exception {
        waitFor("the sound prompt", () -> GameScreen.screenState == 9);
        press(LEFT_SOFT); // sound on
        waitFor("the title", () -> GameScreen.screenState == 4);
        playing("the title's track", 0, null);
        Object title = player();

        skipTitleIntro();
        press(FIRE); // new game
        waitFor("stage 1", () -> GameScreen.screenState == 6 && GameData.map.mapId == 1);
        playing("stage 1's track", 1, title);
        Object stage1 = player();
        playUntilControl();

        walkToStageTwo();
        // Stage 2 uses track 1 as stage 1 does, so only a new player object shows that the track
        // was started again.
        playing("stage 2's own start of its track", 1, stage1);
        playUntilControl();

        openMenuPage(4);
        press(DOWN, DOWN, DOWN, FIRE); // 声音: off
        assertEquals(0, MusicPlayer.musicEnabled);
        assertFalse(musicPlaying());
        press(RIGHT_SOFT, RIGHT_SOFT);
        // Kept so that a player created after sound is off would show up as a different object.
        Object stopped = player();

        placeHero(40, 200, 3);
        // Holding west from x 40 crosses the stage's west edge.
        hold(LEFT, 600); // west edge: back to stage 1
        waitFor("stage 1 again", () -> GameScreen.screenState == 6 && GameData.map.mapId == 1);
        sleep(300);
        assertSame("no player is started with sound off", stopped, player());
        assertFalse(musicPlaying());
    }
}
