package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the trigger on the north edge of stage 1 changes the stage to 2, the hero at the place its script gives. */
public class NorthGateTest extends GameHarness {

    @Test
    public void northEdgeLoadsStageTwo() throws Exception {
        newGame();
        walkToStageTwo();
        playUntilControl();
        assertEquals(160, GameData.roles[0].posX);
        assertEquals(360, GameData.roles[0].posY);
        assertEquals("stage 2's entry script ran", 3, GameScreen.resumeEntry);
    }
}
