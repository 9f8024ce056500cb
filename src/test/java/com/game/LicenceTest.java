package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 15: the licence check past stage 2's guard: unpaid, the game goes back to the title and the story stays closed. */
public class LicenceTest extends GameHarness {

    @Test
    public void unpaidGoesBackToTheTitle() throws Exception {
        toLicenceCheck();
        assertEquals("正版验证", shown().getTitle());
        assertEquals(12, GameScreen.screenState);
        // OK on the form answers unpaid.
        pressFormCommand(Command.OK);
        waitFor("the title", () -> GameScreen.screenState == 4);
        assertEquals(game, shown());
        assertFalse((Boolean) field(GameScreen.class, "fullVersion"));
        // Gives a late switch to the ending time to happen; the screen must stay 4, and loadPhase
        // must not reach 3.
        sleep(500);
        assertEquals("no ending", 4, GameScreen.screenState);
        assertNotEquals(3, ((Number) field(GameScreen.class, "loadPhase")).intValue());
    }
}
