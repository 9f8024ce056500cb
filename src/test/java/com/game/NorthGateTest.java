package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: the trigger on the north edge of stage 1 changes the stage to 2, the hero at the place its script gives;
 * there, with a second field monster spawned by a script, the first still walks its own box.
 */
public class NorthGateTest extends GameHarness {

    @Test
    public void northEdgeLoadsStageTwo() throws Exception {
        newGame();
        walkToStageTwo();
        playUntilControl();
        assertEquals(160, GameData.roles[0].posX);
        assertEquals(360, GameData.roles[0].posY);
        // resumeEntry becomes 3 only through stage 2's entry script.
        assertEquals("stage 2's entry script ran", 3, GameScreen.resumeEntry);

        Monster wolf = GameData.monsters[0]; // boxed at 96,160 128x96
        placeHero(290, 380, 1); // in view, out of its reach
        fixRolls(37); // a field monster walks once (down), then stands: it never picks one direction twice running
        sleep(3000);
        byte[] spawn = {0, 0, 21, 18, 9, 0, 0, 0, 9, 10, (byte) 200, 0, 0, 0, 40, 0, 0, 0, 64, 0, 0, 0, 48, 0, 0, 0, 1};
        runScript(spawn); // op 21 spawns a monster boxed at 200,40 64x48
        waitFor("the second monster", () -> GameData.monsters.length == 2);
        // Taken after the spawn, so only a walk after the second monster appears counts.
        int x = wolf.posX;
        fixRolls(3); // the next walk: four steps east
        // Four steps east cover at least 20 px.
        waitFor("the first to walk east, not held by its own spot", () -> wolf.posX >= x + 20);
    }
}
