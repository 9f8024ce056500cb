/*
 * Opens the world map with key 7 once for each of the three closing keys, checks that the arrows
 * change the view offsets, and checks that each key returns to subState 1. The hero's unchanged
 * start position at the end shows that the arrows went to the map, not to walking.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: key 7 on the map opens the world map (StageMap), arrows scroll it, 7, OK or left soft close it. */
public class WorldMapTest extends GameHarness {

    @Test
    public void worldMapOpensScrollsAndCloses() throws Exception {
        newGame();
        int[] closeKeys = {KEY_7, FIRE, LEFT_SOFT};
        for (int close : closeKeys) {
            press(KEY_7);
            assertEquals("the world map is up", 16, GameScreen.subState);
            Object map = field(game, "stageMap");
            int x = offset(map, "offsetX");
            int y = offset(map, "offsetY");
            hold(RIGHT, 300);
            // Right lowers offsetX and up raises offsetY, so each offset moves opposite to the
            // direction the view scrolls.
            assertTrue("right scrolls the view east", offset(map, "offsetX") < x);
            hold(UP, 300);
            assertTrue("up scrolls the view north", offset(map, "offsetY") > y);
            press(close);
            assertEquals("closed by key " + close, 1, GameScreen.subState);
        }
        assertEquals("the arrows did not walk the hero", 160, GameData.roles[0].posX);
        assertEquals(340, GameData.roles[0].posY);
    }

    private static int offset(Object map, String name) throws Exception {
        return (Integer) field(map, name);
    }
}
