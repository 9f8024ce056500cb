package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 3: a new game runs the opening script, the hero joins and the first stage loads with him on it. */
public class NewGameTest extends GameHarness {

    @Test
    public void openingPutsTheHeroOnStageOne() throws Exception {
        newGame();
        // Only the hero is known at the start, and party[0] is the same object as roles[0].
        assertEquals(1, GameData.roles.length);
        assertSame(GameData.roles[0], GameData.party[0]);
        assertEquals(1, GameData.roles[0].roleId);
        assertEquals(1, GameData.map.mapId);
        assertEquals(160, GameData.roles[0].posX);
        assertEquals(340, GameData.roles[0].posY);
    }
}
